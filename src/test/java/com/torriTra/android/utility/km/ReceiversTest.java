/*
 * Tests for the manifest receivers that start the service after boot and turn start-pref off when
 * the installer package is removed. Intents are handed to the receivers directly through
 * broadcast, so each receiver runs synchronously. Its effects show up at once in the settings and
 * in the service queues.
 */
package com.torriTra.android.utility.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private Application mApp;
	private SharedPreferences mSettings;

	@Before
	public void setUp() {
		mApp = TestDevice.app();
		mSettings = TestDevice.settings();
	}

	/**
	 * Delivers the intent to each receiver that the manifest registers for it, as the system does.
	 * Robolectric's own broadcasts leave out the manifest's data schemes, so they never reach
	 * PackageRemovalReceiver.
	 */
	private void broadcast(Intent intent) throws Exception {
		// queryBroadcastReceivers matches the intent against the manifest filters, data schemes
		// included; each matching receiver is built through its no-argument constructor and called
		// directly with the application context.
		for (ResolveInfo receiver : mApp.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name)
					.getDeclaredConstructor().newInstance()).onReceive(mApp, intent);
		}
	}

	@Test
	public void bootStartsServiceOnlyWhenBootAndStartAreOn() throws Exception {
		// Each case has exactly one of boot-pref and start-pref off, and neither case may start
		// the service.
		boolean[][] offCases = { { true, false }, { false, true } };
		for (boolean[] offCase : offCases) {
			mSettings.edit().putBoolean("boot-pref", offCase[0])
					.putBoolean("start-pref", offCase[1]).commit();
			broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			assertEquals(null, shadowOf(mApp).getNextStartedService());
		}

		// Only with both on does boot send a start intent.
		mSettings.edit().putBoolean("boot-pref", true).putBoolean("start-pref", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(KeyboardSwitcher.class.getName(), started.getComponent().getClassName());
		assertEquals("Starting Keyboard Manager...", started.getStringExtra(Common.TICKER_INTENT_KEY));
	}

	@Test
	public void launcherRemovalTurnsKeyboardManagerOff() throws Exception {
		mSettings.edit().putBoolean("start-pref", true).commit();
		// Removing any other package leaves start on and stops nothing.
		broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
		assertTrue(mSettings.getBoolean("start-pref", false));
		assertEquals(null, shadowOf(mApp).getNextStoppedService());

		broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
				Uri.parse("package:" + Common.INSTALLER_PACKAGE_NAME)));
		// Removing the installer package turns start off and stops KeyboardSwitcher.
		assertFalse(mSettings.getBoolean("start-pref", true));
		assertEquals(KeyboardSwitcher.class.getName(),
				shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
	}
}
