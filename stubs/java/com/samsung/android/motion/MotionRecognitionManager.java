/*
 * Stand-in for the vendor motion recognition service ("motion_recognition" system service). There
 * are no motion sensors here: the host hands a recognised motion to onMotion, which delivers it to
 * every listener registered for it.
 */
package com.samsung.android.motion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MotionRecognitionManager {
    private final Map<MRListener, Integer> mListeners = new LinkedHashMap<MRListener, Integer>();

    public synchronized void registerListenerEvent(MRListener listener, int motionTypes) {
        mListeners.put(listener, motionTypes);
    }

    public synchronized void unregisterListener(MRListener listener) {
        mListeners.remove(listener);
    }

    /** Delivers a recognised motion to the listeners whose type mask contains motionType. */
    public void onMotion(int motionType, int motion) {
        List<MRListener> targets = new ArrayList<MRListener>();
        synchronized (this) {
            for (Map.Entry<MRListener, Integer> e : mListeners.entrySet()) {
                if ((e.getValue() & motionType) != 0) {
                    targets.add(e.getKey());
                }
            }
        }
        for (MRListener l : targets) {
            l.onMotionListener(new MREvent(motion));
        }
    }
}
