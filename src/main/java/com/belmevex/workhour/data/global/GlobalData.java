package com.belmevex.workhour.data.global;

public class GlobalData {
    /**
     * Test builds approved every device barcode without asking the server. Fixed false: the
     * device check stays in force.
     */
    public static final boolean isTestAlocohol = false;
}
