/*
 * Lists the presenter's calls into the test screen: one per device message, reads of the car,
 * temperature and closing state that a stored result needs, and the history list updates.
 */
package com.belmevex.workhour.activities.alcohol;

import com.belmevex.workhour.activities.ble.IBleView;
import com.belmevex.workhour.data.blealcohol.model.MeasureData;
import com.belmevex.workhour.data.network.model.response.HistoryResponse;

import java.util.List;

/**
 * The alcohol test screen, as its presenter drives it.
 */
public interface IAlcoholView extends IBleView {
    void waitingCount(int time);

    void warningBatteryVoltageLow();

    /**
     * usageCountCmd is the whole device message, such as "COUNT,12".
     */
    void updateUsageCount(int UsageCount, String usageCountCmd);

    void updateBatteryPercent(int percent);

    void warningUsageCount();

    void warningNoBlow();

    void endMeasureAlcohol();

    void endFirmWareAlcohol();

    /**
     * @param alcohol breath alcohol in hundredths of mg/L
     */
    void resultMeasureAlcohol(int alcohol);

    void alcoholTestSuccess(boolean isSuccess);

    void warningCatchAlcoholHeating();

    void enterCalibrationMode();

    void updateMeasure(MeasureData pDatas);

    void showProgress();

    String getBodyTemperature();

    String getSelectCarNumber();

    String getSelectCarUnicode();

    /**
     * Safe to call from any thread.
     */
    void showHistory(List<HistoryResponse> data);

    void openDetailDriverAlcoholActivity(int type);

    void clickItemHistory(HistoryResponse data);

    void IsLoading();

    /**
     * The presenter checks this after alcoholTestSuccess to decide whether to open the stored
     * result.
     */
    boolean isFinishing();
}
