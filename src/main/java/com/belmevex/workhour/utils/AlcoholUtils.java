package com.belmevex.workhour.utils;

import com.belmevex.workhour.data.global.Setting;
import com.belmevex.workhour.data.global.UserData;

public class AlcoholUtils {
    /**
     * check alcohol value is standard or not
     *
     * @param alcoholConcentrationValue check value
     * @return true: on the standard
     *          false: out of standard
     */
    public static boolean isStandard(float alcoholConcentrationValue){
        if(Setting.getInstance().getcountry() == Setting.cType.TH){
            return !(alcoholConcentrationValue >= UserData.getInstance().getDriverAbnormalAlcoholValue()) || !(alcoholConcentrationValue > 0);
            }
        // Passes when below the driver's abnormal threshold, and also when zero or negative, even
        // if that threshold is zero or lower.
        return !(alcoholConcentrationValue >= UserData.getInstance().getDriverAbnormalAlcoholValue()) || !(alcoholConcentrationValue > 0);
    }

    /**
     * alcohol breath concentration to blood level
     * @param alcoholBreath
     * @return alcoholBlood
     */
    public static float convertAlcoholConcentrationToBlood(float alcoholBreath){
        // Scales linearly, for example 0.25 breath gives 0.05 blood.
        return alcoholBreath * 0.2F;
    }
}
