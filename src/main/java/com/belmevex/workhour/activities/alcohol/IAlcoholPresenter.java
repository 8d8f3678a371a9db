package com.belmevex.workhour.activities.alcohol;

import android.graphics.Bitmap;

import com.belmevex.workhour.activities.ble.IBlePresenter;
import com.belmevex.workhour.data.network.model.response.HistoryResponse;

public interface IAlcoholPresenter extends IBlePresenter {
    void setDriverNameAndCarNumber(String driver, String carNumber, int driverID, String custId);

    void setLanguageFunctionRight(String language, String functionRight);

    /**
     * Stores the result with the photo on the server.
     *
     * @param alcohol breath alcohol in mg/L
     */
    void insertAlcoholHistory(float alcohol, int usageCount, boolean isStandard, int type, String usageCountCmd);

    void setCaptureImage(Bitmap bitmap);

    /**
     * @return the last result stored by insertAlcoholHistory
     */
    HistoryResponse getDataDetailDriver();

    /**
     * Hands the result to the detail screen.
     */
    void setCurrentHistoryResponse(HistoryResponse data);

    void putPosition(int position);

    int getPosition();
}
