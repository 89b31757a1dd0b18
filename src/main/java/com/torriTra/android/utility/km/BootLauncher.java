/*
 * Starts the KeyboardSwitcher service with a ticker message when a broadcast arrives, but only if
 * both the start-on-boot and the main toggle preferences are true. A missing preference counts as
 * false, so a fresh install starts nothing.
 */
package com.torriTra.android.utility.km;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootLauncher extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences(
				Common.PREFS_NAME, Common.PREFS_PERMS);
		boolean startOnBoot = settings.getBoolean(Common.BOOT_STATE, false);
		boolean start = settings.getBoolean(Common.TOGGLE_STATE, false);
		if (startOnBoot && start) {
			Intent switchService = new Intent(context, KeyboardSwitcher.class);
			switchService.putExtra(Common.TICKER_INTENT_KEY,
					"Starting Keyboard Manager...");
			context.startService(switchService);
		}
	}
}
