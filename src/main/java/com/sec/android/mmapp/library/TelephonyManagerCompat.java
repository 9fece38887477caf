/*
 * Reports voice capability as a non-null TelephonyManager whose phone type is not PHONE_TYPE_NONE.
 */
package com.sec.android.mmapp.library;

import android.telephony.TelephonyManager;

public class TelephonyManagerCompat {

    public static boolean isVoiceCapable(TelephonyManager telephonyManager){
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
