/*
 * Host stand-in for the vendor platform's ringtone types (a Robolectric shadow of RingtoneManager,
 * set in robolectric.properties): beside the platform's types the device has type 128, the
 * ringtone of the second SIM, kept in the "ringtone_2" setting.
 */
package com.sec.android.mmapp.host;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RingtoneManager.class)
public class VendorRingtoneTypes {
    private static final int TYPE_RINGTONE_2 = 128;

    @Implementation
    protected static void setActualDefaultRingtoneUri(Context context, int type, Uri ringtoneUri) {
        String setting = type == TYPE_RINGTONE_2 ? "ringtone_2"
                : (type & RingtoneManager.TYPE_RINGTONE) != 0 ? Settings.System.RINGTONE
                : (type & RingtoneManager.TYPE_NOTIFICATION) != 0 ? Settings.System.NOTIFICATION_SOUND
                : (type & RingtoneManager.TYPE_ALARM) != 0 ? Settings.System.ALARM_ALERT : null;
        if (setting != null) {
            Settings.System.putString(context.getContentResolver(), setting,
                    ringtoneUri != null ? ringtoneUri.toString() : null);
        }
    }
}
