/*
 * Sets two global GateConfig flags from broadcasts. The action picks the flag ("GATE" or
 * "LCDTEXT"), and the boolean extra "ENABLED" gives its value. Any other action is only logged.
 */
package com.sec.android.mmapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.GateConfig;

import com.sec.android.mmapp.library.iLog;

public class GateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        iLog.i("GATE", "MusicGateReceiver. received GATE intent. action = " + action);
        if ("com.sec.android.gate.GATE".equals(action)) {
            // A missing ENABLED extra defaults to false, so a bare GATE broadcast disables the
            // flag.
            boolean enable = intent.getBooleanExtra("ENABLED", false);
            GateConfig.setGateEnabled(enable);
            // Logs the value read back from GateConfig, not the extra, so the log shows what was
            // actually stored.
            iLog.i("GATE", "MusicGateReceiver. received GATE intent. enabled = " + GateConfig.isGateEnabled());
        } else if ("com.sec.android.gate.LCDTEXT".equals(action)) {
            boolean enable = intent.getBooleanExtra("ENABLED", false);
            GateConfig.setGateLcdtextEnabled(enable);
            iLog.i("GATE", "MusicGateReceiver. received LCDTEXT intent. enabled = " + GateConfig.isGateLcdtextEnabled());
        }
    }
}
