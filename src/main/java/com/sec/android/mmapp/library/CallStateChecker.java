package com.sec.android.mmapp.library;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sec.android.mmapp.util.ContentResolverWrapper;

/**
 * Check function when player is running the files
 */

public class CallStateChecker {
    private static final String CLASSNAME = CallStateChecker.class.getSimpleName();

    /**
     * @return true if no VoIP call is active and the audio mode is normal
     */
    public static boolean isCallIdle(Context context) {
        boolean isCallTypeIdle = isVoipIdle();
        boolean isCommunicationIdle = isCommunicationIdle(context);

        Log.d(CLASSNAME, "isCallIdle() isVoipIdle : " + isCallTypeIdle +
                " isCommIdle(Such like google talk..) : " + isCommunicationIdle);
        return isCallTypeIdle && isCommunicationIdle;
    }

    private static boolean isVoipIdle(){
        return true;
    }

    private static boolean isCommunicationIdle(Context context) {
        boolean isCommunicationIdle = false;
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = AudioManager.MODE_NORMAL;
        if (manager != null) {
            mode = manager.getMode();
        }
        isCommunicationIdle = (AudioManager.MODE_NORMAL == mode);
        return isCommunicationIdle;
    }

    /**
     * Call state of the first line, or of the second line when the first one is idle.
     * The second line is never set up, so its state stays idle.
     */
    private static int getDualStanbyCallState(Context context)
    {
        int state1;
        int state2 = TelephonyManager.CALL_STATE_IDLE;

        TelephonyManager telephonyManager1 = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyManager telephonyManager2 = null;

        state1 = telephonyManager1.getCallState();

        if (telephonyManager2 != null) {
            state2 = telephonyManager2.getCallState();
        }

        if (state1 == TelephonyManager.CALL_STATE_IDLE) {
            // copy the state of state2 into state1. This is kind of transferring the variable into one.
            state1 = state2;
        }

        return state1;
    }

    /**
     * Get RMS Connected information<p>
     * @return True if it is RMS, False if it isn't
     */
    private static boolean isRmsConnected(Context context) {
        boolean bConnected = false;
        Cursor cursor = null;
        int connectStatus = 0;
        try {
            cursor = ContentResolverWrapper.query(context, Uri.parse("content://com.lguplus.rms/service"), null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                connectStatus = cursor.getInt(cursor.getColumnIndex("connected"));
            }
        } catch (Exception e) {
            Log.e("RMS", Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (connectStatus == 1) {
            bConnected = true;
        }

        return bConnected;
    }

    /**
     * Get LG PLUS Call information<p>
     * @return True if it is LG PLUS Call, False if it isn't
     */
    private static boolean isUseSeeingCall(Context context) {
        Cursor cursor = null;
        String value = null;
        try{
            cursor = ContentResolverWrapper.query(context, Uri.parse("content://com.uplus.ipagent.SettingsProvider/system"), new String[]{"value"}, "name=?", new String[]{"setting_pluscall_active"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (; ; ) {
                    value = cursor.getString(cursor.getColumnIndex("value"));
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("UWA CALL Exception", Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        boolean ret = false;
        if (value != null && value.equals("1")) {
            ret = true;
        }
        return ret;
    }
}
