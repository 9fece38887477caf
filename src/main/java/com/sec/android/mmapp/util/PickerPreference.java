/*
 * Names the SharedPreferences file where PermissionCheckUtil keeps its permission flags.
 */
package com.sec.android.mmapp.util;

public interface PickerPreference {

    public static final String PREF_SOUND_PICKER = "sound_picker_pref";
}
