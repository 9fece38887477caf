/*
 * Adjusts window layout parameters through fields beyond the public API. One method ORs a bit into
 * a flags field found by reflection, a deprecated one sets a private flag, and one prepares the
 * parameters for a cover window.
 */
package com.sec.android.mmapp.library;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.sec.android.mmapp.util.ReflectionUtil;

import java.lang.reflect.Field;

public class WindowManagerCompat {

    public static void setWindowStatusBarFlag(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // status bar shift content flag
        Field samsungFlags = ReflectionUtil.getField(lp, "samsungFlags");
        // If the field is absent, the flag is skipped, but the attributes are still written back.
        if (samsungFlags != null) {
            try {
                samsungFlags.setInt(lp, samsungFlags.getInt(lp) | 2);
            } catch (IllegalAccessException e) {
                iLog.e("WindowManagerCompat", "samsungFlags: " + e.getMessage());
            }
        }
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Deprecated : just add FLAG_STATUS_BAR_SHIFT_CONTENT
     */
    @Deprecated
    public static boolean setWindowStatusBarFlag(Window w, boolean useNoTitleFlag) {
        WindowManager.LayoutParams lp = w.getAttributes();
        // Both branches set the same bit, so useNoTitleFlag only changes the return value.
        if (useNoTitleFlag) {
            lp.privateFlags = lp.privateFlags | 2;
        } else {
            lp.privateFlags = lp.privateFlags | 2;
        }
        w.setAttributes(lp);
        // Clearing FLAG_LAYOUT_IN_SCREEN comes after setAttributes, so it acts on the attributes
        // just applied.
        w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        return useNoTitleFlag;
    }

    public static WindowManager.LayoutParams getSviewCoverLayoutParam(Window window, int timeOut) {
        // Sets the window type and user-activity timeout on the object from getAttributes; nothing
        // is applied to the window here.
        WindowManager.LayoutParams p = window.getAttributes();
        p.type = 2099;
        p.userActivityTimeout = timeOut;
        return p;
    }
}
