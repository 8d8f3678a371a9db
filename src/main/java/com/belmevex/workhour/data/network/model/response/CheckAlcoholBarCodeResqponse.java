package com.belmevex.workhour.data.network.model.response;

/**
 * The server's answer to CheckAlcoholBarCode: whether the device is approved.
 */
public class CheckAlcoholBarCodeResqponse {
    private boolean status;

    public boolean isStatus() {
        return status;
    }
}
