package com.belmevex.workhour.data.network.model.response;

/**
 * One stored alcohol test, as the server sends it and as InsertAlcoholHistory takes it (without
 * Id and TestTime).
 */
public class HistoryResponse {
    public Integer Id;
    public String TestTime;
    public int DriverID;
    public String cust_id;
    public String DriverName;
    public String CarNumber;
    public String CarUnicode;
    public String DeviceName;
    /** breath alcohol in mg/L */
    public float Alcohol;
    public boolean IsStandard;
    public int UsageCount;
    public String UsageCountCmd;
    public int Type;
    public String BodyTemperature;
    /** base64 JPEG, or null */
    public String Photo;
}
