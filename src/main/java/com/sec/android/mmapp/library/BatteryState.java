package com.sec.android.mmapp.library;

import com.sec.android.hardware.SecHardwareInterface;

/**
 * Battery Connecting states interface
 */

public class BatteryState {
    /**
     * Passes the music playback state to the battery ADC of the platform hardware interface.
     * @param temperature_check true while music is playing, false otherwise
     */
    public static void setTemperatureCheck(boolean temperature_check) {
        SecHardwareInterface.setBatteryADC("music", temperature_check);
    }
}
