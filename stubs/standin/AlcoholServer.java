/*
 * Serves three JSON endpoints under the path of baseUrl from one JDK HttpServer; the insert and
 * list handlers share the history list, read turns an empty body into an empty object, and send
 * writes each answer as UTF-8 with its byte length.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's server, in memory, for the tests and the start command (see README):
 * CheckAlcoholBarCode refuses every barcode; InsertAlcoholHistory stores a result and answers it
 * with Id and TestTime; GetAlcoholHistory lists a driver's results, newest first.
 */
public class AlcoholServer {
    /** The barcodes that CheckAlcoholBarCode was asked about, in order. */
    public final List<String> checkedBarCodes = new CopyOnWriteArrayList<>();
    /** The stored results, oldest first. */
    public final List<JsonObject> history = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Gson gson = new Gson();

    /**
     * Starts on the host and port of baseUrl, e.g. the app's base_url setting.
     */
    public AlcoholServer(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath() + "CheckAlcoholBarCode", exchange -> {
            JsonObject request = read(exchange);
            checkedBarCodes.add(request.has("BarCode") ? request.get("BarCode").getAsString() : "");
            JsonObject answer = new JsonObject();
            answer.addProperty("status", false);
            answer.addProperty("message", "This device is not registered.");
            send(exchange, 200, gson.toJson(answer));
        });
        server.createContext(uri.getPath() + "InsertAlcoholHistory", exchange -> {
            JsonObject record = read(exchange);
            if (!record.has("DriverID")) {
                send(exchange, 400, "DriverID is missing");
                return;
            }
            record.addProperty("Id", history.size() + 1);
            record.addProperty("TestTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            history.add(record);
            send(exchange, 200, gson.toJson(record));
        });
        server.createContext(uri.getPath() + "GetAlcoholHistory", exchange -> {
            JsonObject request = read(exchange);
            if (!request.has("DriverID")) {
                send(exchange, 400, "DriverID is missing");
                return;
            }
            JsonArray answer = new JsonArray();
            for (int i = history.size() - 1; i >= 0; i--) {
                JsonObject record = history.get(i);
                if (record.get("DriverID").equals(request.get("DriverID")) && Objects.equals(record.get("cust_id"), request.get("cust_id")))
                    answer.add(record);
            }
            send(exchange, 200, gson.toJson(answer));
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject read(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = gson.fromJson(reader, JsonObject.class);
            return body != null ? body : new JsonObject();
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
