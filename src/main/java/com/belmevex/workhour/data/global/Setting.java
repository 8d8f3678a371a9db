/*
 * Singleton holding the country, which is parsed once from the build flavor name.
 */
package com.belmevex.workhour.data.global;

import com.belmevex.workhour.BuildConfig;

import java.util.Locale;

/**
 * The build's settings: the country comes from the product flavor.
 */
public class Setting {
    public enum cType {
        TH, VN, ID
    }

    private static Setting instance;
    /**
     * Upper-cased with Locale.ROOT, so flavor "th" gives TH. A flavor that names no constant makes
     * valueOf throw IllegalArgumentException when the instance is first built.
     */
    private final cType country = cType.valueOf(BuildConfig.FLAVOR.toUpperCase(Locale.ROOT));

    public static synchronized Setting getInstance() {
        if (instance == null)
            instance = new Setting();
        return instance;
    }

    public cType getcountry() {
        return country;
    }
}
