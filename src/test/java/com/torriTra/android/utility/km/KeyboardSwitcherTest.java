/*
 * Robolectric tests for the KeyboardSwitcher service. Each test stores settings first, then runs
 * the service through start, which keeps its controller so that tearDown destroys every service a
 * test left running. The current keyboard is read back from the secure settings. Configuration
 * changes are driven by setting qualifiers and calling onConfigurationChanged by hand.
 * Notifications, toasts and started activities are read from the shadows.
 */
package com.torriTra.android.utility.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSwitcherTest {
	/**
	 * Keys that KeyboardPreferences builds for the global_pref preference, one per configuration.
	 */
	private static final String PORTRAIT = "keyboardId.global_pref.PORTRAIT";
	private static final String LANDSCAPE = "keyboardId.global_pref.LANDSCAPE";
	private static final String HARDWARE = "keyboardId.global_pref.HARDWARE";

	private final List<ServiceController<KeyboardSwitcher>> mServices = new ArrayList<ServiceController<KeyboardSwitcher>>();
	private SharedPreferences mSettings;

	@Before
	public void setUp() {
		TestDevice.giveKeyboards(null);
		mSettings = TestDevice.settings();
		// Start is on unless a test turns it off, because the service stops itself when start is
		// off.
		mSettings.edit().putBoolean("start-pref", true).commit();
	}

	@After
	public void tearDown() {
		// Destroying the service ends its su child
		for (ServiceController<KeyboardSwitcher> service : mServices) {
			service.destroy();
		}
	}

	/** Runs the service as the system does on the intent that the app sends. */
	private KeyboardSwitcher start(Intent intent) {
		// Runs onCreate and then onStartCommand with flags 0 and start id 1; start(null) passes a
		// null intent.
		ServiceController<KeyboardSwitcher> service = Robolectric
				.buildService(KeyboardSwitcher.class, intent).create().startCommand(0, 1);
		mServices.add(service);
		return service.get();
	}

	/**
	 * Builds the intent as the app sends it: an explicit KeyboardSwitcher intent with ticker text
	 * and an option bundle, either of which may be null.
	 */
	private Intent message(String tickerText, Bundle bundle) {
		return new Intent(TestDevice.app(), KeyboardSwitcher.class)
				.putExtra(Common.TICKER_INTENT_KEY, tickerText)
				.putExtra(Common.SERVICE_BUNDLE_KEY, bundle);
	}

	private void rotate(KeyboardSwitcher service, String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		// Changing qualifiers does not reach the service by itself, so the new configuration is
		// passed in.
		service.onConfigurationChanged(TestDevice.app().getResources().getConfiguration());
	}

	@Test
	public void startedServiceAsksRootOnceAndAppliesStoredKeyboard() {
		mSettings.edit().putString(PORTRAIT, TestDevice.BETA_ID).commit();
		KeyboardSwitcher service = start(null);

		assertTrue(mSettings.getBoolean("root-access", false));
		assertEquals(TestDevice.BETA_ID, TestDevice.currentIme());
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void serviceStopsItselfWhenOffOrNothingApplied() {
		// Start is on, but no keyboard is stored for portrait
		mSettings.edit().putString(LANDSCAPE, TestDevice.BETA_ID).commit();
		// The test device starts in portrait, so a landscape-only choice leaves nothing to apply.
		assertTrue(shadowOf(start(null)).isStoppedBySelf());
		assertEquals(null, TestDevice.currentIme());

		// With start off, even a stored portrait keyboard is not applied.
		mSettings.edit().putBoolean("start-pref", false)
				.putString(PORTRAIT, TestDevice.BETA_ID).commit();
		assertTrue(shadowOf(start(null)).isStoppedBySelf());
		assertEquals(null, TestDevice.currentIme());
	}

	@Test
	public void oldKeysConvertUnlessNewKeyIsStored() {
		mSettings.edit().putString("portrait-pref", TestDevice.ALPHA_ID)
				.putString("landscape-pref", TestDevice.ALPHA_ID)
				.putString(LANDSCAPE, TestDevice.BETA_ID).commit();
		start(null);

		// portrait-pref moves to the new key and applies; landscape-pref is dropped because
		// LANDSCAPE already holds BETA_ID.
		assertEquals(TestDevice.ALPHA_ID, mSettings.getString(PORTRAIT, null));
		assertEquals(TestDevice.BETA_ID, mSettings.getString(LANDSCAPE, null));
		assertFalse(mSettings.contains("portrait-pref"));
		assertFalse(mSettings.contains("landscape-pref"));
		assertEquals(TestDevice.ALPHA_ID, TestDevice.currentIme());
	}

	@Test
	public void configurationChangeSwitchesHardwareKeyboardFirst() {
		mSettings.edit().putString(PORTRAIT, TestDevice.ALPHA_ID)
				.putString(LANDSCAPE, TestDevice.BETA_ID)
				.putString(HARDWARE, TestDevice.ALPHA_ID).commit();
		KeyboardSwitcher service = start(null);
		assertEquals(TestDevice.ALPHA_ID, TestDevice.currentIme());

		// +land adds the landscape qualifier, so LANDSCAPE's Beta applies.
		rotate(service, "+land");
		assertEquals(TestDevice.BETA_ID, TestDevice.currentIme());

		// Still landscape, now with the hardware keyboard open. Robolectric's qualifiers give
		// keysexposed and qwerty, but not the hardware keyboard's own state.
		RuntimeEnvironment.setQualifiers("+keysexposed-qwerty");
		// A copy of the resources' configuration, so only the copy gets the hardware keyboard
		// state.
		Configuration open = new Configuration(TestDevice.app().getResources().getConfiguration());
		open.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		service.onConfigurationChanged(open);
		// HARDWARE's Alpha wins over LANDSCAPE's Beta while the hardware keyboard is open.
		assertEquals(TestDevice.ALPHA_ID, TestDevice.currentIme());
	}

	@Test
	public void transitionScreenShowsOnlyForConfigurationChange() {
		mSettings.edit().putBoolean("transition-screen-pref", true)
				.putString(PORTRAIT, TestDevice.ALPHA_ID)
				.putString(LANDSCAPE, TestDevice.BETA_ID).commit();
		KeyboardSwitcher service = start(null);
		assertEquals(null, shadowOf(TestDevice.app()).getNextStartedActivity());

		rotate(service, "+land");
		Intent transition = shadowOf(TestDevice.app()).getNextStartedActivity();
		assertEquals(TransitionDialog.class.getName(), transition.getComponent().getClassName());

		// The screen finishes once it has the focus
		assertTrue(Robolectric.buildActivity(TransitionDialog.class, transition).setup()
				.windowFocusChanged(true).get().isFinishing());
	}

	@Test
	public void notificationIconCarriesMessagesUntilServiceStops() {
		mSettings.edit().putBoolean("notify-icon-pref", true)
				.putString(PORTRAIT, TestDevice.ALPHA_ID).commit();
		// The ticker text goes to the notification because notify-icon-pref is on.
		start(message("Starting Keyboard Manager...", null));

		NotificationManager manager = (NotificationManager) TestDevice.app()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(KeyboardSwitcher.NOTIFICATION_ID);
		assertEquals("Starting Keyboard Manager...", notification.tickerText.toString());
		assertEquals(R.drawable.statusbaricon, notification.icon);
		assertEquals(KeyboardManager.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());
		// With the icon on, the message shows in the notification and no toast appears.
		assertEquals(null, ShadowToast.getLatestToast());

		// Removed from the list so that tearDown does not destroy it a second time; destroying it
		// clears the notification.
		mServices.remove(0).destroy();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void messageGoesToToastOrNothing() {
		mSettings.edit().putBoolean("notify-icon-pref", true)
				.putString(PORTRAIT, TestDevice.ALPHA_ID).commit();
		NotificationManager manager = (NotificationManager) TestDevice.app()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// No ticker: no message at all
		start(message(null, null));
		// With no ticker, neither a notification nor a toast appears, even though the icon option
		// is on.
		assertEquals(0, shadowOf(manager).size());
		assertEquals(null, ShadowToast.getLatestToast());

		// The sent option overrides the stored one
		Bundle iconOff = new Bundle();
		// This false overrides the stored true, so the message falls back to a toast.
		iconOff.putBoolean("notify-icon-pref", false);
		start(message("Updating notification settings...", iconOff));
		assertEquals(0, shadowOf(manager).size());
		assertEquals("Updating notification settings...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchKillsReplacedKeyboardProcess() throws Exception {
		// A stand-in keyboard process under a name that nothing else on the machine has
		String name = "kmime" + ProcessHandle.current().pid() % 1000000;
		// The name ends in the pid modulo 1000000, so pid 4321 gives kmime4321.
		File ime = new File(System.getProperty("java.io.tmpdir"), name);
		// A copy of sleep run under that name, so the running process carries the process name
		// given to Alpha.
		Files.copy(new File("/bin/sleep").toPath(), ime.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ime.setExecutable(true);
		// It sleeps for 120 seconds, longer than the test needs, so it ends early only if
		// something kills it.
		Process alpha = new ProcessBuilder(ime.getPath(), "120").start();
		try {
			TestDevice.giveKeyboards(name);
			mSettings.edit().putBoolean("kill-prev-ime-pref", true)
					.putString(PORTRAIT, TestDevice.ALPHA_ID)
					.putString(LANDSCAPE, TestDevice.BETA_ID).commit();
			KeyboardSwitcher service = start(null);
			assertTrue(alpha.isAlive());

			rotate(service, "+land");
			assertEquals(TestDevice.BETA_ID, TestDevice.currentIme());
			// waitFor returns true only if the process exits within 10 seconds of the switch away
			// from Alpha.
			assertTrue(alpha.waitFor(10, TimeUnit.SECONDS));
		} finally {
			// Runs even on failure, so no sleeper stays behind and the copied file is removed.
			alpha.destroyForcibly();
			ime.delete();
		}
	}

	@Test
	public void appKeyboardWinsWithKeyAndGlobalOneFillsIn() {
		ComponentName maps = TestDevice.installApp("com.example.maps", "Maps");
		// Maps is the only app in the enabled list, and it is made the front task.
		Common.updateEnabledAppList(TestDevice.app(), new ComponentName[] { maps });
		TestDevice.toFront(maps);
		mSettings.edit().putString(PORTRAIT, TestDevice.BETA_ID)
				.putString(LANDSCAPE, TestDevice.BETA_ID)
				.putString(Common.getAppKeyboardIdKey(maps, Common.ConfigurationType.PORTRAIT),
						TestDevice.ALPHA_ID).commit();

		// Without the key the app's own keyboard is not used
		start(null);
		// Without the key, the global PORTRAIT Beta applies even with Maps in front.
		assertEquals(TestDevice.BETA_ID, TestDevice.currentIme());

		TestDevice.installKey();
		KeyboardSwitcher service = start(null);
		// A new service run after installing the key applies Maps' own PORTRAIT Alpha.
		assertEquals(TestDevice.ALPHA_ID, TestDevice.currentIme());

		// The app has no keyboard of its own for landscape
		rotate(service, "+land");
		assertEquals(TestDevice.BETA_ID, TestDevice.currentIme());
	}
}
