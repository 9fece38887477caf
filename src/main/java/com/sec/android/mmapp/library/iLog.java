/*
 * Wraps android.util.Log so that every call except the showLog overload is dropped when REAL is
 * true. REAL is worked out once, when the class loads, by reflectively calling Debug.isProductShip
 * through ReflectionUtil. Any result other than the Integer 1, null included, leaves REAL false,
 * and logging then passes through.
 */
package com.sec.android.mmapp.library;

import android.os.Debug;
import android.util.Log;

import com.sec.android.mmapp.util.ReflectionUtil;

public class iLog {
    /**
     * Integer.valueOf(1).equals(...) is false for null or for any non-Integer result, so a failed
     * or missing reflective call never disables logging.
     */
    private static final boolean REAL = Integer.valueOf(1).equals(
            ReflectionUtil.invoke(null, ReflectionUtil.getMethod(Debug.class, "isProductShip")));

    /**
     * Routes through d() with the fixed tag "MusicPlayer", so it is gated by REAL like the other
     * overloads.
     */
    public static final void print(String log) {
        iLog.d("MusicPlayer", log);
    }

    public static final void v(String tag, String msg) {
        if (!REAL)
            Log.v(tag, msg);
    }

    public static final void d(String tag, String msg) {
        if (!REAL)
            Log.d(tag, msg);
    }

    /**
     * This overload ignores REAL; the caller's showLog flag alone decides, so it still logs when
     * REAL is true.
     */
    public static final void d(boolean showLog, String tag, String msg) {
        if (showLog)
            Log.d(tag, msg);
    }

    public static final void e(String tag, String msg) {
        if (!REAL)
            Log.e(tag, msg);
    }

    public static final void i(String tag, String msg) {
        if (!REAL)
            Log.i(tag, msg);
    }

    public static final void w(String tag, String msg) {
        if (!REAL)
            Log.w(tag, msg);
    }

    /**
     * The Throwable overloads follow the same REAL gating and pass tr on to Log, which appends its
     * stack trace.
     */
    public static final void v(String tag, String msg, Throwable tr) {
        if (!REAL)
            Log.v(tag, msg, tr);
    }

    public static final void d(String tag, String msg, Throwable tr) {
        if (!REAL)
            Log.d(tag, msg, tr);
    }

    public static final void e(String tag, String msg, Throwable tr) {
        if (!REAL)
            Log.e(tag, msg, tr);
    }

    public static final void i(String tag, String msg, Throwable tr) {
        if (!REAL)
            Log.i(tag, msg, tr);
    }

    public static final void w(String tag, String msg, Throwable tr) {
        if (!REAL)
            Log.w(tag, msg, tr);
    }
}
