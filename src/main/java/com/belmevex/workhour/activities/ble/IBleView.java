package com.belmevex.workhour.activities.ble;

public interface IBleView {
    /**
     * Safe to call from any thread.
     */
    void showDialog(String title, String message);
}
