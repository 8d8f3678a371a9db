/*
 * Turns each notification from the breath tester into a view call and stores finished tests on the
 * server. processData turns the notification into a short ASCII command and calls the matching
 * IAlcoholView method. The presenter also keeps the driver, the device name, the captured photo
 * and the last stored result. setDriverNameAndCarNumber and setDeviceName must run before
 * insertAlcoholHistory, because that method copies their fields into the record it sends, and
 * setCaptureImage supplies the photo for the next record only. A successful store or a driver
 * change reloads the history list, and the chosen car position is kept in shared preferences.
 */
package com.belmevex.workhour.activities.alcohol;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.belmevex.workhour.R;
import com.belmevex.workhour.data.DataManager;
import com.belmevex.workhour.data.blealcohol.model.MeasureData;
import com.belmevex.workhour.data.network.NetworkHelper;
import com.belmevex.workhour.data.network.model.response.HistoryResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Turns the device's messages into the test screen's calls, and stores and lists the results on
 * the server. A message is ASCII text, NAME or NAME,number (see README).
 */
public class AlcoholPresenterImpl implements IAlcoholPresenter {
    private final Context mContext;
    private final IAlcoholView mView;
    /**
     * insertAlcoholHistory's server reply and the loading state are posted through this
     * main-looper handler, so those view calls run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final NetworkHelper mNetworkHelper = DataManager.getInstance().getNetworkHelper();
    private String mDriver;
    private int mDriverID;
    private String mCustId;
    private String mDeviceName;
    private Bitmap mCaptureImage;
    private HistoryResponse mHistoryResponse;

    public AlcoholPresenterImpl(Context context, IAlcoholView view) {
        mContext = context;
        mView = view;
    }

    @Override
    public void processData(String data) {
        // decode gives null for input without the "(0x) " prefix or with a bad hex field; that
        // case yields zero parts and falls through to the final log.
        final String message = decode(data);
        // Dispatch goes by the number of comma fields: one is a bare command, two a command with
        // an integer. For example, "BLOW,42" splits into ["BLOW","42"] and calls updateMeasure(new
        // MeasureData(42)); three or more fields, or an unknown name, are logged and dropped.
        final String[] parts = message == null ? new String[0] : message.split(",");
        if (parts.length == 1) {
            switch (parts[0]) {
                case "NOBLOW":
                    mView.warningNoBlow();
                    return;
                case "END":
                    mView.endMeasureAlcohol();
                    return;
                case "FWEND":
                    mView.endFirmWareAlcohol();
                    return;
                case "LOWVOLT":
                    mView.warningBatteryVoltageLow();
                    return;
                case "COUNTOVER":
                    mView.warningUsageCount();
                    return;
                case "HEAT":
                    mView.warningCatchAlcoholHeating();
                    return;
                case "CAL":
                    mView.enterCalibrationMode();
                    return;
            }
        } else if (parts.length == 2) {
            final int value;
            try {
                // parseInt takes a sign but no spaces, so "WAIT,-3" gives -3 while "WAIT, 3" is
                // rejected and logged.
                value = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                Log.d("eup", "ignored: " + message);
                return;
            }
            switch (parts[0]) {
                case "WAIT":
                    mView.waitingCount(value);
                    return;
                case "BLOW":
                    mView.updateMeasure(new MeasureData(value));
                    return;
                case "RESULT":
                    mView.resultMeasureAlcohol(value);
                    return;
                case "BATTERY":
                    mView.updateBatteryPercent(value);
                    return;
                case "COUNT":
                    // The whole decoded message, such as "COUNT,12", is passed on as
                    // usageCountCmd, which insertAlcoholHistory later stores with the record.
                    mView.updateUsageCount(value, message);
                    return;
            }
        }
        // Reached only when no case above returned; the raw hex form is logged here, unlike the
        // decoded form logged for a bad number.
        Log.d("eup", "ignored: " + data);
    }

    /**
     * @param data Data.toString(): "(0x) " and the bytes in hex joined by '-'
     * @return the bytes as ASCII text, or null when data is not in that form
     */
    private static String decode(String data) {
        if (data == null || !data.startsWith("(0x) "))
            return null;
        // After the 5-character prefix, each '-'-separated field is parsed in base 16 and narrowed
        // to one byte.
        final String[] hex = data.substring(5).split("-");
        final byte[] bytes = new byte[hex.length];
        try {
            for (int i = 0; i < hex.length; i++)
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
        } catch (NumberFormatException e) {
            return null;
        }
        // trim removes leading and trailing characters at or below a space, so a trailing CR, LF
        // or NUL does not spoil the name match in processData.
        return new String(bytes, StandardCharsets.US_ASCII).trim();
    }

    @Override
    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    @Override
    public void setDriverNameAndCarNumber(String driver, String carNumber, int driverID, String custId) {
        mDriver = driver;
        mDriverID = driverID;
        mCustId = custId;
        // The history list always follows the current driver.
        loadHistory();
    }

    /**
     * Shows the screen in the driver's language; "in" is Indonesian. functionRight is not used
     * by this screen.
     */
    @Override
    public void setLanguageFunctionRight(String language, String functionRight) {
        // An empty language keeps the current locale.
        if (language.isEmpty())
            return;
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        // This changes the shared Resources configuration, so strings fetched afterwards through
        // mContext come in the new language; text already shown is not redrawn here.
        configuration.setLocale(new Locale(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    public void setCaptureImage(Bitmap bitmap) {
        mCaptureImage = bitmap;
    }

    @Override
    public void insertAlcoholHistory(float alcohol, int usageCount, boolean isStandard, int type, String usageCountCmd) {
        HistoryResponse history = new HistoryResponse();
        // These fields are copied from earlier setDriverNameAndCarNumber and setDeviceName calls;
        // before those run, the record carries 0 and null.
        history.DriverID = mDriverID;
        history.cust_id = mCustId;
        history.DriverName = mDriver;
        // The car is read from the view at store time, so the chooser's selection at that moment
        // is what gets saved.
        history.CarNumber = mView.getSelectCarNumber();
        history.CarUnicode = mView.getSelectCarUnicode();
        history.DeviceName = mDeviceName;
        history.Alcohol = alcohol;
        history.IsStandard = isStandard;
        history.UsageCount = usageCount;
        history.UsageCountCmd = usageCountCmd;
        history.Type = type;
        history.BodyTemperature = mView.getBodyTemperature();
        if (mCaptureImage != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The photo is compressed as JPEG at quality 80, then Base64-encoded with NO_WRAP so
            // it is one line without line breaks.
            mCaptureImage.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            history.Photo = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
            // Clearing the photo ties it to this record only; a later record sent without a new
            // capture has no Photo.
            mCaptureImage = null;
        }
        mNetworkHelper.InsertAlcoholHistory(history, (data, err) -> mHandler.post(() -> {
            // A null reply means failure: err is shown in a dialog, mHistoryResponse keeps its
            // previous value and the history is not reloaded.
            if (data == null) {
                mView.showDialog(mContext.getString(R.string.update_dialog_title), err);
                return;
            }
            mHistoryResponse = data;
            loadHistory();
            // alcoholTestSuccess may close the screen (a passed type-2 test); if it stays open, the
            // stored result opens.
            mView.alcoholTestSuccess(isStandard);
            if (!mView.isFinishing())
                mView.openDetailDriverAlcoholActivity(type);
        }));
    }

    private void loadHistory() {
        // IsLoading is posted to the main thread, while the history callback below calls
        // showHistory directly, which the view allows from any thread.
        mHandler.post(mView::IsLoading);
        mNetworkHelper.GetAlcoholHistory(mDriverID, mCustId,
                (data, err) -> mView.showHistory(data != null ? data : new ArrayList<>()));
    }

    @Override
    public HistoryResponse getDataDetailDriver() {
        // Null until the first successful insertAlcoholHistory.
        return mHistoryResponse;
    }

    @Override
    public void setCurrentHistoryResponse(HistoryResponse data) {
        DataManager.getInstance().setCurrentHistoryResponse(data);
    }

    @Override
    public void putPosition(int position) {
        // apply writes asynchronously and the value survives restarts; getPosition defaults to 0,
        // which UIManager treats as no car chosen.
        mContext.getSharedPreferences("Alcohol", Context.MODE_PRIVATE).edit().putInt("Position", position).apply();
    }

    @Override
    public int getPosition() {
        return mContext.getSharedPreferences("Alcohol", Context.MODE_PRIVATE).getInt("Position", 0);
    }
}
