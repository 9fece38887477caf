/*
 * Connects the platform motion recognition service to a callback supplied by the caller. The
 * constructor looks up the service and, if it is present, wraps the callback in a listener that
 * passes on each motion code. registerMotionListener and unregisterMotionListener then attach and
 * detach that listener, and mIsRegisteredListener stops either call from running twice in a row.
 */
package com.sec.android.mmapp.library;

import android.content.Context;

import com.samsung.android.motion.MREvent;
import com.samsung.android.motion.MRListener;
import com.samsung.android.motion.MotionRecognitionManager;

public class SimpleMotionManager {
    private final static String CLASSNAME = SimpleMotionManager.class.getSimpleName();

    public final static String SYSTEM_PREF_MOTION_ENGINE = "motion_engine";

    public final static String SYSTEM_PREF_MOTION_OVERTURN = "motion_overturn";

    public final static String ACTION_PALM_DOWN = "com.samsung.android.motion.PALM_DOWN";

    public final static String ACTION_PALM_UP = "com.samsung.android.motion.PALM_UP";

    public final static int PAUSE_MUSIC = 10;

    private final MotionRecognitionManager mMotionSensorManager;
    private MRListener mMotionListener;
    /**
     * Starts false, so an unregister before any register does nothing.
     */
    private boolean mIsRegisteredListener = false;

    public interface OnMotionListener {
        void onMotionEvent(int event);
    }

    public SimpleMotionManager(Context context, final OnMotionListener onMotionListener) {
        mMotionSensorManager = (MotionRecognitionManager)context.getSystemService("motion_recognition");
        // When the service lookup returns null, mMotionListener stays null and both register
        // methods do nothing, because they test the manager first.
        if (mMotionSensorManager != null) {
            mMotionListener = new MRListener() {
                @Override
                public void onMotionListener(MREvent motionEvent) {
                    // The raw motion code is forwarded unchanged; comparing it with PAUSE_MUSIC is
                    // up to the callback.
                    int motion = motionEvent.getMotion();
                    onMotionListener.onMotionEvent(motion);
                    iLog.i(CLASSNAME, "onMotionListener motion : " + motion);
                }
            };
        }
    }

    public void registerMotionListener() {
        if (mMotionSensorManager != null && !mIsRegisteredListener) {
            iLog.d(CLASSNAME, "registerMotionListener");
            // motion type mask for the pause music motion
            mMotionSensorManager.registerListenerEvent(mMotionListener, 131072);
            mIsRegisteredListener = true;
        }
    }

    public void unregisterMotionListener() {
        if (mMotionSensorManager != null && mIsRegisteredListener) {
            iLog.d(CLASSNAME, "unregisterMotionListener");
            mMotionSensorManager.unregisterListener(mMotionListener);
            mIsRegisteredListener = false;
        }
    }

}
