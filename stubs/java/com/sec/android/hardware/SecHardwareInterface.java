/*
 * Stand-in for the vendor hardware interface. There is no battery ADC here: the stand-in keeps the
 * last temperature-check state set for each user.
 */
package com.sec.android.hardware;

import java.util.HashMap;
import java.util.Map;

public class SecHardwareInterface {
    private static final Map<String, Boolean> sBatteryAdc = new HashMap<String, Boolean>();

    public static synchronized boolean setBatteryADC(String user, boolean on) {
        sBatteryAdc.put(user, on);
        return true;
    }
}
