/*
 * Each public call builds a request body and passes it to post. post takes the URL from the
 * base_url string resource plus the path and serializes the body on the caller's thread. It then
 * performs the HTTP exchange on a new thread and calls the callback once on that thread. Callers
 * that update views must therefore move back to the main thread themselves.
 */
package com.belmevex.workhour.data.network;

import android.util.Log;

import com.belmevex.workhour.R;
import com.belmevex.workhour.data.global.ContextHolder;
import com.belmevex.workhour.data.network.model.response.CheckAlcoholBarCodeResqponse;
import com.belmevex.workhour.data.network.model.response.HistoryResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server API: JSON over HTTP POST to paths under the base_url setting. Each request runs on
 * its own thread, and its answer is delivered there.
 */
public class NetworkHelper {
    private final Gson mGson = new Gson();

    public void CheckAlcoholBarCode(String barCode, INetworkResponse<CheckAlcoholBarCodeResqponse> response) {
        // The map keys become the JSON field names the server reads.
        Map<String, Object> body = new HashMap<>();
        body.put("BarCode", barCode);
        post("CheckAlcoholBarCode", body, CheckAlcoholBarCodeResqponse.class, response);
    }

    public void InsertAlcoholHistory(HistoryResponse history, INetworkResponse<HistoryResponse> response) {
        // Gson serializes the object's public fields by name and, with default settings, leaves
        // out null fields such as an unset Id or TestTime.
        post("InsertAlcoholHistory", history, HistoryResponse.class, response);
    }

    public void GetAlcoholHistory(int driverID, String custId, INetworkResponse<List<HistoryResponse>> response) {
        Map<String, Object> body = new HashMap<>();
        body.put("DriverID", driverID);
        body.put("cust_id", custId);
        // The anonymous TypeToken subclass keeps the generic List<HistoryResponse> type, so Gson
        // builds HistoryResponse items instead of maps.
        post("GetAlcoholHistory", body, new TypeToken<List<HistoryResponse>>() {
        }.getType(), response);
    }

    private <T> void post(String path, Object body, Type type, INetworkResponse<T> response) {
        // The URL and JSON are computed before the thread starts, so a missing context fails on
        // the calling thread and no callback follows.
        final String url = ContextHolder.getContext().getString(R.string.base_url) + path;
        final String json = mGson.toJson(body);
        new Thread(() -> {
            T data = null;
            String err = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                // A connect or read taking over 10 s throws, which the catch below turns into err.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Only 200 counts as success. For example, a 500 with body "x" yields data null
                // and err "500 x".
                if (code == HttpURLConnection.HTTP_OK)
                    data = mGson.fromJson(read(connection.getInputStream()), type);
                else
                    err = code + " " + read(connection.getErrorStream());
                connection.disconnect();
            } catch (Exception e) {
                // A parse failure also ends up here, leaving data null.
                err = e.toString();
            }
            if (err != null)
                Log.d("eup", path + ": " + err);
            response.data(data, err);
        }).start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        // getErrorStream may return null when the server sent no body, which gives an err such as
        // "404 ".
        if (in == null)
            return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at end of stream.
            for (int n; (n = stream.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
