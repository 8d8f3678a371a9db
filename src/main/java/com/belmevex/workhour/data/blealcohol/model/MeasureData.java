package com.belmevex.workhour.data.blealcohol.model;

/**
 * One blow sample from the device.
 */
public class MeasureData {
    private final int pData1;

    /**
     * @param pData1 the blow pressure
     */
    public MeasureData(int pData1) {
        this.pData1 = pData1;
    }

    public int getpData1() {
        return pData1;
    }
}
