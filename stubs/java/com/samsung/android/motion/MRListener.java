/*
 * Stand-in for the vendor motion engine's listener interface.
 */
package com.samsung.android.motion;

public interface MRListener {
    void onMotionListener(MREvent motionEvent);
}
