package com.belmevex.workhour.activities.ble;

import java.util.Date;

/**
 * An approved device barcode and when it was approved; stored with Gson in preferences
 * "BarCodeListNew".
 */
public class BarCodeList {
    public String BarCode;
    public Date date;
}
