/*
 * Re-broadcasts Bluetooth A2DP disconnects and media button presses under this app's own
 * audiopreview actions, so in-app listeners need not register for the system intents.
 */
package com.sec.android.mmapp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.sec.android.mmapp.library.iLog;

public class RemoteControlReceiver extends BroadcastReceiver {
	private static final String CLASSNAME = RemoteControlReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		iLog.d(CLASSNAME, "onReceive() - action: " + intent.getAction());
		String action = intent.getAction();

		if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			// The default 0 equals BluetoothProfile.STATE_DISCONNECTED, so an intent without the
			// state extra also triggers the noisy broadcast.
			int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
			if (state == BluetoothProfile.STATE_DISCONNECTING
					|| state == BluetoothProfile.STATE_DISCONNECTED)
			{
				Intent becomingNoisy = new Intent(
						"com.sec.android.mmapp.audiopreview.BECOMING_NOSIY");
				context.sendBroadcast(becomingNoisy);
			}
		}
		else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			Intent i = new Intent(
					"com.sec.android.mmapp.audiopreview.MEDIA_BUTTON");
			// The key event is copied across unchanged; the cast selects the Parcelable overload
			// of putExtra.
			i.putExtra(Intent.EXTRA_KEY_EVENT,
					(Parcelable) intent
							.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
			context.sendBroadcast(i);
		}
	}
}
