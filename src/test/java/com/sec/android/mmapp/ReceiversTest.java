/*
 * Sends broadcasts to the application under Robolectric and checks how the app's receivers answer.
 * BCS_REQUEST commands about audio content get a BCS_RESPONSE broadcast carrying a count or a
 * total size. GATE and LCDTEXT intents switch MusicFeatures.isGateEnable and
 * GateConfig.isGateLcdtextEnabled separately. sendAtt clears recorded broadcasts first, so
 * attResponse only sees replies to the command just sent.
 */
package com.sec.android.mmapp;

import android.app.Application;
import android.content.Intent;
import android.util.GateConfig;

import com.sec.android.mmapp.host.MediaStoreStandIn;
import com.sec.android.mmapp.library.MusicFeatures;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> sendAtt(String command) {
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent("android.intent.action.BCS_REQUEST").putExtra("command", command));
        idleMainLooper();
        return shadowOf(app).getBroadcastIntents();
    }

    private String attResponse(String command) {
        for (Intent i : sendAtt(command)) {
            if ("android.intent.action.BCS_RESPONSE".equals(i.getAction())) {
                return i.getStringExtra("response");
            }
        }
        // null when no BCS_RESPONSE was broadcast, as for a command the receiver does not answer.
        return null;
    }

    @Test
    public void attCommandsAnswerMusicCountAndSize() throws Exception {
        TestFiles.grantStorage();
        File music = tmp.newFolder("Artist", "Album");
        TestFiles.wav(music, "a.wav", 2, 0);
        TestFiles.wav(music, "b.wav", 1, 0);
        MediaStoreStandIn.install(tmp.getRoot());

        // Two WAV files were scanned, so the count command answers "2".
        assertEquals("2", attResponse("AT+CDCONT=AUD,NR"));
        // The size answer is the summed byte length divided by 1024, truncated; the lower-case
        // command with spaces around '=' is accepted the same way.
        long kb = (new File(music, "a.wav").length() + new File(music, "b.wav").length()) / 1024;
        assertEquals(String.valueOf(kb), attResponse("at+cdcont = aud,sz"));
        // A VID query gets no response broadcast at all.
        assertEquals(null, attResponse("AT+CDCONT=VID,NR"));
    }

    @Test
    public void gateIntentsSwitchTheGateFlags() {
        app.sendBroadcast(new Intent("com.sec.android.gate.GATE").putExtra("ENABLED", true));
        idleMainLooper();
        assertTrue(MusicFeatures.isGateEnable());
        assertFalse(GateConfig.isGateLcdtextEnabled());

        // Both intents go out before one idle; LCDTEXT stays on after GATE is switched off, so the
        // two flags are independent.
        app.sendBroadcast(new Intent("com.sec.android.gate.LCDTEXT").putExtra("ENABLED", true));
        app.sendBroadcast(new Intent("com.sec.android.gate.GATE").putExtra("ENABLED", false));
        idleMainLooper();
        assertFalse(MusicFeatures.isGateEnable());
        assertTrue(GateConfig.isGateLcdtextEnabled());
    }
}
