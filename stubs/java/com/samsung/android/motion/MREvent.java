/*
 * Stand-in for the vendor motion engine's event: the recognised motion code.
 */
package com.samsung.android.motion;

public class MREvent {
    private final int mMotion;

    public MREvent(int motion) {
        mMotion = motion;
    }

    public int getMotion() {
        return mMotion;
    }
}
