/*
 * Stand-in for the vendor framework's CSC (country/carrier) feature table. The stand-in device
 * has no carrier customisation: every feature is off and every integer is unset (-1).
 */
package com.sec.android.app;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String tag) {
        return false;
    }

    public int getInteger(String tag) {
        return -1;
    }
}
