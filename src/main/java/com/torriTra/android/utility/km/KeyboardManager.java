/*
 * Shows the keyboard manager's settings screen and passes each change on to the KeyboardSwitcher
 * service. Setup points the PreferenceManager at the same named preference file the service reads,
 * restores each checkbox from it, and attaches one shared listener. That listener starts or stops
 * the service for the on/off toggle; for other keys it starts the service with a Bundle keyed by
 * the changed preference plus a ticker message. onStart makes the service's running state match
 * the toggle. onResume rebuilds the per-app screen and registers a package add/remove receiver,
 * and onPause unregisters it.
 */
package com.torriTra.android.utility.km;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.util.Locale;
import java.util.Map;

public class KeyboardManager extends PreferenceActivity {
	/**
	 * Registered only between onResume and onPause. A package URI's scheme-specific part is the
	 * package name, so the app screen is rebuilt only when that one package is added or removed.
	 * This lets the per-app section appear or disappear without reopening the screen.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri data = intent.getData();
			if (data.getSchemeSpecificPart().equals(
					"com.torriTra.android.utility.extras.km.key")) {
				updateAppScreen();
			}
		}
	};

	/**
	 * One instance serves every preference; the framework calls its Preference overload, which
	 * routes on the preference key.
	 */
	private final Preference.OnPreferenceChangeListener mPreferenceChangeListener = new KeyboardPreferenceChangeListener();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setupPreferenceScreen, because every findPreference call there looks up
		// entries loaded from this XML.
		this.addPreferencesFromResource(R.xml.preference);
		setupPreferenceScreen();
	}

	private void setupPreferenceScreen() {
		// Initialize the values on our preferences as needed
		PreferenceManager prefManager = this.getPreferenceManager();
		// Name and mode are set before getSharedPreferences so the checkboxes are read from the
		// same file the service opens with Common.PREFS_NAME and Common.PREFS_PERMS.
		prefManager.setSharedPreferencesName(Common.PREFS_NAME);
		prefManager.setSharedPreferencesMode(Common.PREFS_PERMS);
		SharedPreferences settings = prefManager.getSharedPreferences();

		CheckBoxPreference startStopPref = (CheckBoxPreference) findPreference(Common.TOGGLE_STATE);
		startStopPref.setOnPreferenceChangeListener(mPreferenceChangeListener);
		// Each checkbox is set from the stored value and falls back to its own default when the
		// key has never been written.
		final boolean startDefValue = false;
		boolean checked = settings.getBoolean(Common.TOGGLE_STATE,
				startDefValue);
		startStopPref.setChecked(checked);

		KeyboardPreferences keyboardPref = (KeyboardPreferences) findPreference(Common.GLOBAL_KEYBOARD_PREF_KEY);
		keyboardPref.setOnPreferenceChangeListener(mPreferenceChangeListener);

		CheckBoxPreference notificationIconPref = (CheckBoxPreference) findPreference(Common.ICON_STATE);
		notificationIconPref
				.setOnPreferenceChangeListener(mPreferenceChangeListener);
		final boolean notificationDefValue = false;
		checked = settings.getBoolean(Common.ICON_STATE,
				notificationDefValue);
		notificationIconPref.setChecked(checked);

		// This checkbox gets no change listener, so toggling it only stores the value and sends
		// nothing to the service.
		CheckBoxPreference startOnBootPref = (CheckBoxPreference) findPreference(Common.BOOT_STATE);
		final boolean startOnBootFlag = false;
		checked = settings.getBoolean(Common.BOOT_STATE, startOnBootFlag);
		startOnBootPref.setChecked(checked);

		CheckBoxPreference transitionScreenPref = (CheckBoxPreference) findPreference(Common.TRANSITION_SCREEN_STATE);
		transitionScreenPref
				.setOnPreferenceChangeListener(mPreferenceChangeListener);
		// Shares the service's default, so both sides agree when the key is absent.
		final boolean transitionScreenFlag = KeyboardSwitcher.DEFAULT_TRANSITION_FLAG;
		checked = settings.getBoolean(Common.TRANSITION_SCREEN_STATE,
				transitionScreenFlag);
		transitionScreenPref.setChecked(checked);

		CheckBoxPreference killPrevImePref = (CheckBoxPreference) findPreference(Common.KILL_PREV_IME);
		killPrevImePref.setOnPreferenceChangeListener(mPreferenceChangeListener);
		final boolean killPrevImeFlag = false;
		checked = settings.getBoolean(Common.KILL_PREV_IME,
				killPrevImeFlag);
		killPrevImePref.setChecked(checked);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Apply current configuration
		CheckBoxPreference startStopPref = (CheckBoxPreference) findPreference(Common.TOGGLE_STATE);
		Intent serviceIntent = new Intent(this, KeyboardSwitcher.class);
		// Runs each time the activity becomes visible. Starting an already running service
		// delivers another onStartCommand rather than a second instance.
		if (startStopPref.isChecked()) {
			startService(serviceIntent);
		} else {
			stopService(serviceIntent);
		}
	}

	/**
	 * Rebuilt on every onResume and matching package broadcast; removeAll comes first so repeated
	 * calls do not stack duplicate entries.
	 */
	public void updateAppScreen() {
		boolean isKeyEnabled = Common.checkForKey(getApplicationContext());
		PreferenceScreen appsPrefScreen = (PreferenceScreen) findPreference(Common.APPS_KEYBOARD_PREF_SCREEN_KEY);
		appsPrefScreen.removeAll();

		if (isKeyEnabled) {
			appsPrefScreen
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						// Returning false leaves the click unhandled, so the nested screen opens
						// normally.
						public boolean onPreferenceClick(Preference preference) {
							return false;
						}
					});

			final Preference addAppsPref = new Preference(
					getApplicationContext());
			addAppsPref.setKey(Common.ADD_APPS_PREF_KEY);
			addAppsPref.setTitle("Select apps");
			addAppsPref.setSummary("click to add/remove apps.");
			addAppsPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							Common.selectAppDialog(KeyboardManager.this);
							return true;
						}
					});
			appsPrefScreen.addPreference(addAppsPref);

			Map<String, ComponentName> appsInfo = Common
					.getEnabledAppList(getApplicationContext());
			for (Map.Entry<String, ComponentName> entry : appsInfo.entrySet()) {
				// One keyboard preference per enabled app, titled with the map key (the app's
				// name).
				KeyboardPreferences appPreference = new KeyboardPreferences(
						this, null);
				String appName = entry.getKey();
				appPreference.setTitle(appName);
				appPreference
						.setOnPreferenceChangeListener(mPreferenceChangeListener);
				appPreference.setSummary("Keyboard preferences for " + appName);
				// The key joins the app prefix and the flattened component with a dot, so each
				// app's choice is stored under its own key.
				appPreference.setKey(Common.APP_KEYBOARD_PREF_KEY + "."
						+ entry.getValue().flattenToShortString());
				appsPrefScreen.addPreference(appPreference);
			}
		} else {
			// Without the key, the click opens a dialog instead. Returning true consumes the
			// click, so the empty nested screen never opens.
			appsPrefScreen
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							Common.launchKMKeyDialog(KeyboardManager.this);
							return true;
						}
					});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateAppScreen();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		// Must stay paired with the unregister in onPause, since unregistering a receiver that is
		// not registered throws.
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}

	public class KeyboardPreferenceChangeListener implements
			Preference.OnPreferenceChangeListener {
		public boolean onPreferenceChange(String preferenceKey, Object newValue) {
			Intent serviceIntent = new Intent(KeyboardManager.this,
					KeyboardSwitcher.class);

			// The toggle goes straight to start or stop and carries no bundle or ticker.
			if (preferenceKey.equals(Common.TOGGLE_STATE)) {
				Boolean actualValue = (Boolean) newValue;

				if (actualValue) {
					startService(serviceIntent);
				} else {
					stopService(serviceIntent);
				}
			} else {
				String tickerText = "";
				Bundle serviceBundle = new Bundle(1);
				SharedPreferences settings = getSharedPreferences(
						Common.PREFS_NAME,
						Common.PREFS_PERMS);
				final boolean notificationDefValue = false;
				settings.getBoolean(Common.ICON_STATE, notificationDefValue);

				if (preferenceKey.startsWith(Common.KEYBOARD_PREF_PREFIX)) {
					// The key is split on dots and must have at least three parts; the last part
					// names the configuration. For example, "x.y.PORTRAIT" gives 3 parts and the
					// ticker "Updating portrait keyboard settings...".
					String[] keyParts = preferenceKey.split("\\.");
					int partCount = keyParts.length;
					if (partCount < 3) {
						Log.w(Common.TAG,
								"Missing preference key information ( "
										+ preferenceKey + " ).");
						// Returning false rejects the change, so the new value is not stored.
						return false;
					}

					String configurationName = keyParts[partCount - 1];
					tickerText = "Updating " + configurationName.toLowerCase(Locale.US)
							+ " keyboard settings...";
					// Keyboard preference values are input method ids, passed to the service under
					// the same key so it can update its map.
					String keyboardId = (String) newValue;
					serviceBundle.putString(preferenceKey, keyboardId);
				} else if (preferenceKey.equals(Common.ICON_STATE)) {
					boolean iconFlag = ((Boolean) newValue).booleanValue();
					tickerText = "Updating notification settings...";
					serviceBundle.putBoolean(preferenceKey, iconFlag);
				} else if (preferenceKey.equals(Common.TRANSITION_SCREEN_STATE)) {
					tickerText = "Updating transition screen settings...";
					boolean transitionAllowed = ((Boolean) newValue);
					serviceBundle.putBoolean(preferenceKey, transitionAllowed);
				} else if (preferenceKey.equals(Common.KILL_PREV_IME)) {
					tickerText = "Updating keyboard settings...";
					boolean killImeFlag = ((Boolean) newValue);
					serviceBundle.putBoolean(preferenceKey, killImeFlag);
				}

				// A key matching no branch still starts the service, but with an empty bundle and
				// an empty ticker, which the service shows nothing for.
				serviceIntent
						.putExtra(Common.SERVICE_BUNDLE_KEY, serviceBundle)
						.putExtra(Common.TICKER_INTENT_KEY, tickerText);
				startService(serviceIntent);
			}

			return true;
		}

		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			String preferenceKey = preference.getKey();
			return onPreferenceChange(preferenceKey, newValue);
		}
	}
}
