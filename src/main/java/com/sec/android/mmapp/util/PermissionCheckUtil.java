/*
 * Runtime-permission helpers: a grant check that always succeeds before API 23, and a record of
 * which permissions have been requested, kept in the picker's private SharedPreferences file.
 */
package com.sec.android.mmapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionCheckUtil {

    private static String IS_PERMISSION_FIRST_TIME = "permission_first_time";

    public static boolean hasPermission(Context context, String permission) {
        // On API 22 (LOLLIPOP_MR1) and below, permissions are granted at install time, so true is
        // returned without checking.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Reads the "permission_first_time" flag and returns false when it has never been stored.
     */
    public static boolean isPermissionRequested(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            PickerPreference.PREF_SOUND_PICKER, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(IS_PERMISSION_FIRST_TIME, false);
    }


    /**
     * The key is the permission string itself, which isPermissionAlreadyRequested reads back.
     * commit() writes synchronously before returning.
     */
    public static void setPermissionRequested(Context context, String permission) {
        SharedPreferences prefs = context.getSharedPreferences(PickerPreference.PREF_SOUND_PICKER, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(permission, true).commit();
    }

    public static boolean isPermissionAlreadyRequested(Context context, String permission) {
        SharedPreferences prefs = context.getSharedPreferences(PickerPreference.PREF_SOUND_PICKER, Context.MODE_PRIVATE);
        return prefs.getBoolean(permission, false);
    }
}
