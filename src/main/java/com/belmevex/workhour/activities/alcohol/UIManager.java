/*
 * Binds the test screen's widgets once in the constructor and afterwards only updates them as
 * AlcoholActivity passes on the presenter's calls. Two lists back the adapters by index. history
 * matches the history rows, so a click hands the right HistoryResponse to the activity. cars
 * matches the spinner items after the first placeholder entry. Car lookups go through
 * getSelectCar, which returns the activity's own car whenever the chooser is hidden.
 */
package com.belmevex.workhour.activities.alcohol;

import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmevex.workhour.R;
import com.belmevex.workhour.data.blealcohol.model.MeasureData;
import com.belmevex.workhour.data.network.model.response.HistoryResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The views of the alcohol test screen: status, countdown, blow, result, device state, the car
 * chooser (IsDirectCar != 0, cars from the ListCar extra) and the driver's history.
 */
public class UIManager {
    /**
     * Read by initUI to pick "searching" or "not connected"; it is public so the activity can
     * change it between tests.
     */
    public boolean isAutoScan;
    private final AlcoholActivity activity;
    private final TextView tvStatus;
    private final TextView tvCountdown;
    private final ProgressBar pbBlow;
    private final TextView tvBreath;
    private final TextView tvBlood;
    private final TextView tvVerdict;
    private final TextView tvBattery;
    private final TextView tvUsageCount;
    private final Spinner spCar;
    private final SurfaceView svCamera;
    private final TextView tvHistoryEmpty;
    private final ArrayAdapter<String> historyAdapter;
    /**
     * Kept in the same order as historyAdapter's rows, since the click listener indexes it with
     * the row position.
     */
    private final List<HistoryResponse> history = new ArrayList<>();
    /**
     * Parsed from the ListCar JSON as a list of string maps; spinner position n maps to cars.get(n
     * - 1) because position 0 is the placeholder.
     */
    private final List<Map<String, String>> cars = new ArrayList<>();

    public UIManager(AlcoholActivity activity, boolean isAutoScan) {
        this.activity = activity;
        this.isAutoScan = isAutoScan;
        tvStatus = activity.findViewById(R.id.tv_status);
        tvCountdown = activity.findViewById(R.id.tv_countdown);
        pbBlow = activity.findViewById(R.id.pb_blow);
        tvBreath = activity.findViewById(R.id.tv_breath);
        tvBlood = activity.findViewById(R.id.tv_blood);
        tvVerdict = activity.findViewById(R.id.tv_verdict);
        tvBattery = activity.findViewById(R.id.tv_battery);
        tvUsageCount = activity.findViewById(R.id.tv_usage_count);
        spCar = activity.findViewById(R.id.sp_car);
        svCamera = activity.findViewById(R.id.sv_camera);
        tvHistoryEmpty = activity.findViewById(R.id.tv_history_empty);

        ListView lvHistory = activity.findViewById(R.id.lv_history);
        historyAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        lvHistory.setAdapter(historyAdapter);
        // The empty view shows while the adapter has no rows, so tvHistoryEmpty's text doubles as
        // the loading and no-history state.
        lvHistory.setEmptyView(tvHistoryEmpty);
        lvHistory.setOnItemClickListener((parent, view, position, id) -> activity.clickItemHistory(history.get(position)));

        // An empty ListCar leaves cars empty, so the spinner holds only the placeholder.
        if (!activity.getListCarNumber().isEmpty())
            cars.addAll(new Gson().<List<Map<String, String>>>fromJson(activity.getListCarNumber(),
                    new TypeToken<List<Map<String, String>>>() {
                    }.getType()));
        ArrayAdapter<String> carAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        carAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The placeholder takes position 0 and shifts every car by one.
        carAdapter.add(activity.getString(R.string.select_the_vehicle));
        for (Map<String, String> car : cars)
            carAdapter.add(car.get("CarNumber"));
        spCar.setAdapter(carAdapter);
        // This visibility is what getSelectCar checks to choose between the spinner and the
        // activity's own car.
        spCar.setVisibility(activity.getIsDirectCar() != 0 ? View.VISIBLE : View.GONE);
        int position = activity.getPosition();
        // A saved position is restored only within 1..cars.size(). For example, with 3 cars a
        // saved 4 is ignored and the spinner stays on the placeholder.
        if (position > 0 && position <= cars.size())
            spCar.setSelection(position);
        spCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                activity.getSelectCarNumber();
                activity.getSelectCarUnicode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Resets the screen to "not connected"; an Alcohol handed back (>= 0) is shown again.
     */
    public void initUI() {
        tvStatus.setText(isAutoScan ? R.string.status_searching : R.string.status_not_connected);
        tvCountdown.setText("");
        pbBlow.setProgress(0);
        tvBreath.setText("");
        tvBlood.setText("");
        tvVerdict.setText("");
        // A negative alcohol means no result was handed back (the detail screen sends -1); 0 or
        // more is shown again through the activity.
        if (activity.alcohol >= 0)
            activity.resultAlcohol(activity.alcohol);
    }

    public void updateUIWhenScanDevice() {
        tvStatus.setText(R.string.status_searching);
    }

    public void waitingCount(int time) {
        tvStatus.setText(R.string.status_waiting);
        tvCountdown.setText(String.valueOf(time));
    }

    public void updateMeasure(MeasureData pDatas) {
        tvStatus.setText(R.string.status_blowing);
        tvCountdown.setText("");
        // The blow bar is driven by the measurement's first value.
        pbBlow.setProgress(pDatas.getpData1());
    }

    public void resultMeasureAlcohol(float breath, float blood, boolean isStandard) {
        tvBreath.setText(activity.getString(R.string.breath_alcohol, format(breath)));
        tvBlood.setText(activity.getString(R.string.blood_alcohol, format(blood)));
        tvVerdict.setText(isStandard ? R.string.standard : R.string.abnormal);
    }

    /**
     * Locale.US always gives a '.' decimal point and two decimals whatever the screen language;
     * for example, 0.2 becomes "0.20".
     */
    private static String format(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    public void warningNoBlow() {
        tvStatus.setText(R.string.status_no_blow);
    }

    public void endMeasureAlcohol() {
        tvStatus.setText(R.string.status_measure_end);
    }

    public void endFirmWareAlcohol() {
        tvStatus.setText(R.string.status_firmware_end);
    }

    public void warningCatchAlcoholHeating() {
        tvStatus.setText(R.string.status_heating);
    }

    public void enterCalibrationMode() {
        tvStatus.setText(R.string.status_calibration);
    }

    public void updateBatteryPercent(int percent) {
        tvBattery.setText(activity.getString(R.string.battery_percent, percent));
    }

    public void warningBatteryVoltageLow() {
        tvBattery.setText(R.string.battery_voltage_low);
    }

    public void updateUsageCount(int usageCount, String usageCountCmd) {
        tvUsageCount.setText(activity.getString(R.string.usage_count, usageCount));
    }

    public void warningUsageCount() {
        tvUsageCount.setText(R.string.usage_count_warning);
    }

    public SurfaceView getSurfaceView() {
        return svCamera;
    }

    /**
     * @return the chosen car's number; null when the chooser shows and no car is chosen, the
     * screen's car when there is no chooser
     */
    public String getSelectCarNumber() {
        return getSelectCar("CarNumber", activity.getCarNumber());
    }

    public String getSelectCarUnicode() {
        return getSelectCar("CarUnicode", activity.getCarUnicode());
    }

    private String getSelectCar(String key, String withoutChooser) {
        // With the chooser hidden, the activity's car is used as it is.
        if (spCar.getVisibility() != View.VISIBLE)
            return withoutChooser;
        int position = getSelectPosition();
        // Position 0 gives null, and for example position 2 gives cars.get(1).get(key).
        return position > 0 ? cars.get(position - 1).get(key) : null;
    }

    /**
     * @return the chooser's position: 0 is "no car", n is the n-th car of ListCar
     */
    public int getSelectPosition() {
        return spCar.getSelectedItemPosition();
    }

    /**
     * Both lists are cleared together so that a click during loading cannot index stale entries.
     */
    public void IsLoading() {
        history.clear();
        historyAdapter.clear();
        tvHistoryEmpty.setText(R.string.loading);
    }

    /**
     * history and the adapter are refilled in the same order, and the empty text switches from
     * loading to no_history, so an empty result reads as no history.
     */
    public void showHistory(List<HistoryResponse> data) {
        history.clear();
        history.addAll(data);
        historyAdapter.clear();
        for (HistoryResponse item : data)
            historyAdapter.add(activity.getString(R.string.history_item, item.TestTime, format(item.Alcohol),
                    activity.getString(item.IsStandard ? R.string.standard : R.string.abnormal)));
        tvHistoryEmpty.setText(R.string.no_history);
    }
}
