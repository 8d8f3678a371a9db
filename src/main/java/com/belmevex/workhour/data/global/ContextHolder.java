package com.belmevex.workhour.data.global;

import android.content.Context;

/**
 * Holds the application context for the parts that have none of their own (settings, network).
 */
public class ContextHolder {
    private static Context context;

    public static void initial(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
