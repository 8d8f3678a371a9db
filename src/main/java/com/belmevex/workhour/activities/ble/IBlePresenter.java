package com.belmevex.workhour.activities.ble;

/**
 * What BleActivity hands on to its presenter: the device's messages and its name.
 */
public interface IBlePresenter {
    /**
     * @param data a notification as Data.toString() gives it, e.g. "(0x) 57-41-49-54-2C-33"
     */
    void processData(String data);

    void setDeviceName(String deviceName);
}
