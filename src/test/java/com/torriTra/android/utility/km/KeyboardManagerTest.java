package com.torriTra.android.utility.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyboardManagerTest {
	static final String ALPHA_ID = "com.example.alpha/.AlphaIme";
	static final String BETA_ID = "com.example.beta/.BetaIme";

	private Application mApp;
	private SharedPreferences mSettings;

	@Before
	public void setUp() {
		mApp = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		mSettings = mApp.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
		shadowOf((InputMethodManager) mApp.getSystemService(Context.INPUT_METHOD_SERVICE))
				.setEnabledInputMethodInfoList(Arrays.asList(
						new InputMethodInfo("com.example.alpha", "com.example.alpha.AlphaIme", "Alpha", null),
						new InputMethodInfo("com.example.beta", "com.example.beta.BetaIme", "Beta", null)));
		shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
	}

	private KeyboardManager startScreen() {
		return Robolectric.buildActivity(KeyboardManager.class).setup().get();
	}

	private boolean isChecked(KeyboardManager screen, String key) {
		return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
	}

	@Test
	public void screenShowsStoredOptions() {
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
		shadowOf(mApp).clearStartedServices();

		KeyboardPreferences pref = (KeyboardPreferences) screen.findPreference("global_pref");
		pref.performClick(screen.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) pref.getDialog();
		// Default, Alpha, Beta
		((Spinner) dialog.findViewById(R.id.portraitPref)).setSelection(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(BETA_ID, mSettings.getString("keyboardId.global_pref.PORTRAIT", null));
		Intent sent = shadowOf(mApp).getNextStartedService();
		ServiceController<KeyboardSwitcher> service = Robolectric
				.buildService(KeyboardSwitcher.class, sent).create().startCommand(0, 1);
		try {
			assertEquals(BETA_ID, Settings.Secure.getString(mApp.getContentResolver(),
					Settings.Secure.DEFAULT_INPUT_METHOD));
			assertEquals("Updating portrait keyboard settings...", ShadowToast.getTextOfLatestToast());
		} finally {
			service.destroy();
		}
	}
}
