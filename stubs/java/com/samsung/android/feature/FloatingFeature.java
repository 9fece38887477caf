/*
 * Stand-in for the vendor framework's floating feature table (not available off the device).
 * This stand-in device declares the music auto-recommendation feature and nothing else.
 */
package com.samsung.android.feature;

public class FloatingFeature {
    private static final String[] DECLARED = {
        "SEC_FLOATING_FEATURE_MMFW_SUPPORT_MUSIC_AUTO_RECOMMENDATION"
    };

    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String tag) {
        for (String declared : DECLARED) {
            if (declared.equals(tag)) {
                return true;
            }
        }
        return false;
    }
}
