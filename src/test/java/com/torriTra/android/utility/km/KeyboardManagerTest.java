/*
 * Robolectric tests for the KeyboardManager settings screen. Each test builds the activity, clicks
 * its preferences, and checks what lands in the shared settings, which service intents reach
 * KeyboardSwitcher and which dialogs open. Service starts and stops are read one at a time from
 * the application shadow's queues. Tests therefore clear the queue after the screen's own start
 * when they need the next entry to come from a click. The choose helper opens a keyboard dialog,
 * moves one spinner and presses OK.
 */
package com.torriTra.android.utility.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyboardManagerTest {
	private Application mApp;
	private SharedPreferences mSettings;

	@Before
	public void setUp() {
		mApp = TestDevice.app();
		mSettings = TestDevice.settings();
		// Alpha and Beta are enabled before each screen starts, so the keyboard spinners list them
		// after the default entry.
		TestDevice.giveKeyboards(null);
	}

	private KeyboardManager startScreen() {
		return Robolectric.buildActivity(KeyboardManager.class).setup().get();
	}

	private boolean isChecked(KeyboardManager screen, String key) {
		return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
	}

	/** Chooses the keyboard at the position in a KeyboardPreferences dialog and presses OK. */
	private void choose(KeyboardManager screen, Preference pref, int spinnerId, int position) {
		pref.performClick(screen.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) ((KeyboardPreferences) pref).getDialog();
		((Spinner) dialog.findViewById(spinnerId)).setSelection(position);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the dismissal that the OK click posts, and DialogPreference
		// calls onDialogClosed there, so the choice is stored before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenShowsStoredOptions() {
		// These are stored before the activity is built, so the checkboxes read them when the
		// screen is created.
		mSettings.edit().putBoolean("start-pref", true).putBoolean("notify-icon-pref", true)
				.putBoolean("kill-prev-ime-pref", true).commit();
		KeyboardManager screen = startScreen();

		assertTrue(isChecked(screen, "start-pref"));
		assertTrue(isChecked(screen, "notify-icon-pref"));
		assertTrue(isChecked(screen, "kill-prev-ime-pref"));
		assertFalse(isChecked(screen, "boot-pref"));
		assertFalse(isChecked(screen, "transition-screen-pref"));
		assertTrue(screen.findPreference("global_pref") instanceof KeyboardPreferences);
		assertTrue(screen.findPreference("appskeyboard_pref") != null);
	}

	@Test
	public void keyboardChoiceIsStoredAndSwitched() {
		mSettings.edit().putBoolean("start-pref", true).commit();
		KeyboardManager screen = startScreen();
		// With start on, showing the screen can itself start the service; clearing the queue makes
		// the next started intent the one sent for the choice.
		shadowOf(mApp).clearStartedServices();

		// Default, Alpha, Beta
		choose(screen, screen.findPreference("global_pref"), R.id.portraitPref, 2);

		assertEquals(TestDevice.BETA_ID, mSettings.getString("keyboardId.global_pref.PORTRAIT", null));
		Intent sent = shadowOf(mApp).getNextStartedService();
		// Robolectric only records the start request, so the test runs the service on that intent
		// itself, with flags 0 and start id 1.
		ServiceController<KeyboardSwitcher> service = Robolectric
				.buildService(KeyboardSwitcher.class, sent).create().startCommand(0, 1);
		try {
			assertEquals(TestDevice.BETA_ID, TestDevice.currentIme());
			assertEquals("Updating portrait keyboard settings...", ShadowToast.getTextOfLatestToast());
		} finally {
			// Destroyed in finally so that a failed assertion still ends the service.
			service.destroy();
		}
	}

	@Test
	public void startBoxStartsAndStopsService() {
		KeyboardManager screen = startScreen();
		// Start is off: showing the screen stops the service
		assertEquals(KeyboardSwitcher.class.getName(),
				shadowOf(mApp).getNextStoppedService().getComponent().getClassName());

		CheckBoxPreference start = (CheckBoxPreference) screen.findPreference("start-pref");
		start.performClick(screen.getPreferenceScreen());
		// A click toggles the box and its stored value together; the first click turns start on.
		assertTrue(mSettings.getBoolean("start-pref", false));
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(KeyboardSwitcher.class.getName(), started.getComponent().getClassName());
		// Starting from the start box sends no extras: no ticker text and no option bundle.
		assertEquals(null, started.getExtras());

		start.performClick(screen.getPreferenceScreen());
		assertFalse(mSettings.getBoolean("start-pref", true));
		assertEquals(KeyboardSwitcher.class.getName(),
				shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void changeListenerSendsOptionsAndRefusesIncompleteKeys() {
		KeyboardManager screen = startScreen();
		shadowOf(mApp).clearStartedServices();
		// The listener is an inner class, so it is built on this screen instance.
		KeyboardManager.KeyboardPreferenceChangeListener listener = screen.new KeyboardPreferenceChangeListener();

		// A keyboard key without its configuration is neither sent nor stored
		assertFalse(listener.onPreferenceChange("keyboardId.PORTRAIT", TestDevice.ALPHA_ID));
		assertEquals(null, shadowOf(mApp).getNextStartedService());

		// Each row pairs an option key with the ticker text that its service intent must carry.
		String[][] options = { { "notify-icon-pref", "Updating notification settings..." },
				{ "transition-screen-pref", "Updating transition screen settings..." },
				{ "kill-prev-ime-pref", "Updating keyboard settings..." } };
		for (String[] option : options) {
			CheckBoxPreference pref = (CheckBoxPreference) screen.findPreference(option[0]);
			pref.performClick(screen.getPreferenceScreen());
			assertTrue(mSettings.getBoolean(option[0], false));
			Intent sent = shadowOf(mApp).getNextStartedService();
			assertEquals(option[1], sent.getStringExtra(Common.TICKER_INTENT_KEY));
			assertTrue(sent.getBundleExtra(Common.SERVICE_BUNDLE_KEY).getBoolean(option[0]));
		}

		// Start on boot is only stored
		((CheckBoxPreference) screen.findPreference("boot-pref"))
				.performClick(screen.getPreferenceScreen());
		assertTrue(mSettings.getBoolean("boot-pref", false));
		assertEquals(null, shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void perAppKeyboardsNeedTheKey() {
		// Installed before the screen starts, so it can appear in the app list.
		ComponentName maps = TestDevice.installApp("com.example.maps", "Maps");
		KeyboardManager screen = startScreen();
		PreferenceScreen apps = (PreferenceScreen) screen.findPreference("appskeyboard_pref");

		// Without the key the screen offers the key's market page
		apps.performClick(screen.getPreferenceScreen());
		AlertDialog keyDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Keyboard Manager Key Required!", shadowOf(keyDialog).getTitle());
		keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=" + Common.KM_KEY_PACKAGE_NAME,
				shadowOf(screen).getNextStartedActivity().getDataString());
		// While the key is missing, the apps screen has no children.
		assertEquals(0, apps.getPreferenceCount());

		// Installing the key while the screen is open rebuilds it
		TestDevice.installKey();
		// A package-added broadcast for the key package, delivered when the looper is idled, makes
		// the open screen rebuild the apps screen.
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
				Uri.parse("package:" + Common.KM_KEY_PACKAGE_NAME)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Select apps", apps.getPreference(0).getTitle());

		apps.getPreference(0).performClick(screen.getPreferenceScreen());
		AlertDialog appsDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The list order is not assumed, so the row is found by its label.
		int mapsItem = -1;
		for (int i = 0; i < appsDialog.getListView().getCount(); i++) {
			if ("Maps".equals(appsDialog.getListView().getItemAtPosition(i).toString())) {
				mapsItem = i;
			}
		}
		shadowOf(appsDialog).clickOnItem(mapsItem);
		appsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// apps_list holds the chosen component in short form, here com.example.maps/.Main.
		assertEquals(maps.flattenToShortString(), mSettings.getString("apps_list", null));

		// Each enabled app gets its own keyboard preference, keyed by app_pref. plus that short
		// name.
		Preference mapsPref = apps.findPreference("app_pref." + maps.flattenToShortString());
		// Position 1 of the landscape spinner is Alpha, stored under the app's own landscape key.
		choose(screen, mapsPref, R.id.landscapePref, 1);
		assertEquals(TestDevice.ALPHA_ID, mSettings.getString(
				Common.getAppKeyboardIdKey(maps, Common.ConfigurationType.LANDSCAPE), null));
	}
}
