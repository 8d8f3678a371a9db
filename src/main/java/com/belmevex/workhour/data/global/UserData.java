package com.belmevex.workhour.data.global;

import com.belmevex.workhour.R;

/**
 * The driver's data that the rules need.
 */
public class UserData {
    private static UserData instance;

    public static synchronized UserData getInstance() {
        if (instance == null)
            instance = new UserData();
        return instance;
    }

    /**
     * @return the breath alcohol in mg/L from which the driver's result is abnormal
     */
    public float getDriverAbnormalAlcoholValue() {
        return Float.parseFloat(ContextHolder.getContext().getString(R.string.driver_abnormal_alcohol_value));
    }
}
