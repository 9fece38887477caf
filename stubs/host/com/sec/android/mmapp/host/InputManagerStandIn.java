/*
 * Host stand-in for the device's input injection (a Robolectric shadow of InputManagerGlobal, set
 * in robolectric.properties): a volume key's press, as the system takes it on a device, sets the
 * music stream's volume one step up or down within its range. Other events are dropped, as
 * Robolectric does; the rest of the shadow stays Robolectric's.
 */
package com.sec.android.mmapp.host;

import android.content.Context;
import android.hardware.input.InputManagerGlobal;
import android.media.AudioManager;
import android.view.InputEvent;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false, minSdk = 34)
public class InputManagerStandIn extends ShadowInputManagerGlobal {
    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        if (!(event instanceof KeyEvent)) {
            return false;
        }
        KeyEvent key = (KeyEvent) event;
        int step = key.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ? 1
                : key.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ? -1 : 0;
        if (step == 0) {
            return false;
        }
        if (key.getAction() == KeyEvent.ACTION_DOWN) {
            AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.AUDIO_SERVICE);
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + step;
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.max(0, Math.min(volume, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))), 0);
        }
        return true;
    }
}
