/*
 * Runs in the background and switches the default input method whenever the device configuration
 * or the foreground app changes. It keeps a synchronized map from preference keys to input method
 * ids. onCreate loads that map from the shared preference file, and each onStartCommand merges in
 * the Bundle the settings screen sends. Three paths call configurationUpdate: onStartCommand,
 * onConfigurationChanged, and a thread that tails logcat for activity starts. configurationUpdate
 * picks a configuration key, per app when the key check passed and otherwise global. updateIme
 * then applies the mapped id and records it in mCurrId, which the main thread and the log thread
 * share.
 */
package com.torriTra.android.utility.km;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KeyboardSwitcher extends Service {
	/**
	 * Also read by KeyboardManager, so the screen and the service agree on these values when the
	 * key is unset.
	 */
	protected static final boolean DEFAULT_TRANSITION_FLAG = false;
	protected static final boolean DEFAULT_KILL_IME_FLAG = false;
	protected static final int NOTIFICATION_ID = 1;
	/**
	 * Matches ActivityManager info lines that report an activity START, so each app launch
	 * re-checks which keyboard should be active.
	 */
	protected static final String START_ACTIVITY_REG_EXP =
		"^I/ActivityManager(.*): START .*";
	/**
	 * Synchronized because the main thread writes it and the log thread reads it through
	 * configurationUpdate.
	 */
	protected final Map<String, String> mImePerConfig =
		Collections.synchronizedMap(new HashMap<String, String>());
	protected Map<String, ComponentName> mEnabledApps;
	protected boolean mIsKeyEnabled;
	/**
	 * Starts empty, so the first mapped id found is always applied. It is volatile because both
	 * threads read and write it.
	 */
	protected volatile String mCurrId = "";
	protected Notification mNotification;
	protected boolean mTransitionAllowed;
	protected boolean mKillPrevIme;
	/**
	 * A Thread can be started only once, so this single instance lives as long as the service
	 * object.
	 */
	protected final Thread mLogProcThread = new Thread("Log Processor Thread") {
		@Override
		public void run() {
			Log.i(Common.TAG, "Starting logcat processor thread.");

			try {
				String clearLogCmd = "logcat -c";
				Log.i(Common.TAG, "Clearing previous log buffer using command: "
						+ clearLogCmd);
				// Clears old lines first so earlier START entries do not trigger switches. waitFor
				// makes the clear finish before reading begins.
				Process clearLogProc = Runtime.getRuntime().exec(clearLogCmd);
				clearLogProc.waitFor();
			} catch (Exception e) {
				Log.e(Common.TAG, "Error occurred while clearing previous "
						+ "log buffer.", e);
			}

			if (isInterrupted()) {
				Log.i(Common.TAG, "Logcat processor thread was interrupted!");
				return;
			}

			Process logProc = null;
			try {
				String logCmd = "logcat ActivityManager:I *:S";
				Log.i(Common.TAG, "Processing logs using command: " + logCmd);
				logProc = Runtime.getRuntime().exec(logCmd);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						logProc.getInputStream()));
				String line;
				// readLine blocks, so an interrupt is only noticed once the next line arrives or
				// the stream ends.
				while ((line = reader.readLine()) != null) {
					if (isInterrupted()) {
						Log.i(Common.TAG,
								"Logcat processor thread was interrupted!");
						break;
					}

					parseLogcatLine(line);
				}

				reader.close();
				logProc.destroy();
			} catch (IOException e) {
				Log.e(Common.TAG, "Error occurred during logcat processing.", e);
				if (logProc != null) {
					logProc.destroy();
				}
				return;
			}

			Log.i(Common.TAG, "Exiting logcat processor thread.");
		}

		protected void parseLogcatLine(String line) {
			if (line.matches(START_ACTIVITY_REG_EXP)) {
				Log.d(Common.TAG, "Processing logcat line: " + line);
				// Always passes false, so app switches found in the log never show the transition
				// screen.
				configurationUpdate(getResources().getConfiguration(), false);
			}
		}
	};

	/**
	 * Returns the label of the top task's base activity, or null when it cannot be found.
	 * configurationUpdate matches this label against the enabled-app map's keys.
	 */
	private String getCurrentAppTitle() {
		String appName = null;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo startingActivity = am.getRunningTasks(1).get(0);
		if (startingActivity == null) {
			Log.d(Common.TAG, "Unable to retrieve starting activity.");
			return appName;
		}

		ComponentName actCmp = startingActivity.baseActivity;
		if (actCmp == null) {
			Log.d(Common.TAG, "Unable to retrieve starting "
					+ "activity component name.");
			return appName;
		}

		PackageManager pm = getPackageManager();
		try {
			ActivityInfo info = pm.getActivityInfo(actCmp, 0);
			appName = info.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Common.TAG, "Unable to retrieve ActivityInfo instance for "
					+ "component " + actCmp.flattenToShortString());
		}

		return appName;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences settings = getSharedPreferences(
				Common.PREFS_NAME, Common.PREFS_PERMS);
		// Root is requested until granted, and the flag stored here lets later creations skip the
		// request.
		if (!settings.getBoolean(Common.ROOT_ACCESS, false)) {
			if (!Common.acquireRoot(this)) {
				Log.e(Common.TAG, "Aborting Keyboard Manager service");
				Common.toastMessage(this, "Aborting Keyboard Manager service");
				this.stopSelf();
			} else {
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean(Common.ROOT_ACCESS, true);
				edit.commit();
			}
		}

		// Read once here; later changes arrive through the intent bundle in onStartCommand.
		mTransitionAllowed = settings.getBoolean(Common.TRANSITION_SCREEN_STATE,
				DEFAULT_TRANSITION_FLAG);

		mKillPrevIme = settings.getBoolean(Common.KILL_PREV_IME,
				DEFAULT_KILL_IME_FLAG);

		loadEnabledAppList(settings);

		// Map every stored keyboard id preference to its configuration key
		loadKeyboardConfigurations(settings);

		// Convert old preferences
		convertKeyboardPreferences();

		// Start the logcat processor thread
		if (!mLogProcThread.isAlive()) {
			mLogProcThread.start();
		}
	}

	private void loadEnabledAppList(SharedPreferences settings) {
		mEnabledApps = Common.getEnabledAppList(this.getApplicationContext());
	}

	private void loadKeyboardConfigurations(SharedPreferences settings) {
		// Copies every stored entry whose key carries the keyboard prefix, treating each value as
		// an input method id string.
		Map<String, ?> allPreferences = settings.getAll();
		String keyboardId;
		for (String prefKey : allPreferences.keySet()) {
			if (prefKey.startsWith(Common.KEYBOARD_PREF_PREFIX)) {
				keyboardId = (String) allPreferences.get(prefKey);
				mImePerConfig.put(prefKey, keyboardId);
			}
		}
	}

	// Converts old style keyboard preferences keyed by configuration name to
	// the global keyboard id keys
	private void convertKeyboardPreferences() {
		String newHardwareKey = Common
				.getGlobalKeyboardIdKey(Common.ConfigurationType.HARDWARE);
		updateKeyboardPreference("hardkeyboard-pref", newHardwareKey);

		String newLandscapeKey = Common
				.getGlobalKeyboardIdKey(Common.ConfigurationType.LANDSCAPE);
		updateKeyboardPreference("landscape-pref", newLandscapeKey);

		String newPortraitKey = Common
				.getGlobalKeyboardIdKey(Common.ConfigurationType.PORTRAIT);
		updateKeyboardPreference("portrait-pref", newPortraitKey);
	}

	/**
	 * Migrates only when the old key exists. The value is copied only if the new key is missing
	 * from both the file and the map, and the old key is removed whenever it was present.
	 */
	private void updateKeyboardPreference(String oldPreferenceKey,
			String newPreferenceKey) {

		SharedPreferences settings = getSharedPreferences(
				Common.PREFS_NAME, Common.PREFS_PERMS);
		SharedPreferences.Editor editor = settings.edit();
		if (settings.contains(oldPreferenceKey)) {
			if (!settings.contains(newPreferenceKey)) {
				String keyboardId = settings.getString(oldPreferenceKey, null);

				if (keyboardId != null && mImePerConfig.get(newPreferenceKey) == null) {
					mImePerConfig.put(newPreferenceKey, keyboardId);
					editor.putString(newPreferenceKey, keyboardId);
				}
			}

			editor.remove(oldPreferenceKey);
		}

		editor.commit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Upgraded to START_STICKY only after an input method was applied.
		int result = START_STICKY_COMPATIBILITY;
		SharedPreferences settings = getSharedPreferences(
				Common.PREFS_NAME, Common.PREFS_PERMS);
		final boolean isActivated = settings.getBoolean(Common.TOGGLE_STATE, false);

		if (!isActivated) {
			Log.w(Common.TAG, "Keyboard Manager was disabled");
			this.stopSelf();
		} else {
			mIsKeyEnabled = Common.checkForKey(getApplicationContext());
			
			String tickerText = null;
			// The intent can be null, as when the system restarts a sticky service, so the ticker
			// and bundle stay null.
			if (intent != null) {
				tickerText = intent.getStringExtra(Common.TICKER_INTENT_KEY);
			}

			Bundle serviceBundle = null;
			if (intent != null) {
				serviceBundle = intent.getBundleExtra(Common.SERVICE_BUNDLE_KEY);
			}

			boolean iconFlag = settings.getBoolean(Common.ICON_STATE,
					false);

			if (serviceBundle != null) {
				// A value in the bundle overrides the stored icon flag; otherwise the stored flag
				// is kept.
				iconFlag = serviceBundle.getBoolean(Common.ICON_STATE,
						iconFlag);
				
				// containsKey keeps the current flag when the bundle does not mention it, since
				// getBoolean would otherwise return false.
				if (serviceBundle.containsKey(Common.TRANSITION_SCREEN_STATE)){
					mTransitionAllowed = serviceBundle.getBoolean(Common.TRANSITION_SCREEN_STATE);
				}
				
				if(serviceBundle.containsKey(Common.KILL_PREV_IME)){
					mKillPrevIme = serviceBundle.getBoolean(Common.KILL_PREV_IME);
				}

				boolean updateAppList = serviceBundle.getBoolean(
						Common.UPDATE_ENABLED_APP_LIST_KEY, false);
				if (updateAppList) {
					loadEnabledAppList(settings);
				}

				// Merges the newly chosen keyboard ids into the live map so the next update uses
				// them.
				for (String prefKey : serviceBundle.keySet()) {
					if (prefKey.startsWith(Common.KEYBOARD_PREF_PREFIX)) {
						String keyboardId = serviceBundle.getString(prefKey);
						mImePerConfig.put(prefKey, keyboardId);
					}
				}
			}

			// The service stops when no input method can be applied, for example when no keyboard
			// is mapped for the current configuration.
			if (!configurationUpdate(getResources().getConfiguration(), false)) {
				stopSelf();
			} else {
				pushNotification(iconFlag, tickerText);
				result = START_STICKY;
			}
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Common.releaseRoot();
		clearNotification();

		// Stop the logcat processor thread
		if (mLogProcThread.isAlive()) {
			mLogProcThread.interrupt();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only this path passes true, so only real configuration changes may show the transition
		// screen.
		configurationUpdate(newConfig, true);
	}

	/**
	 * Updates the default input method based on the supplied configuration.
	 * 
	 * @param newConfig
	 *            New configuration.
	 * @return True if the IME was updated. False, otherwise.
	 */
	protected boolean configurationUpdate(Configuration newConfig,
			boolean transitionFlag) {
		// Hardware wins when a keyboard exists and is not hidden. Otherwise the orientation
		// decides, and any other orientation leaves the type null, so nothing is applied and false
		// is returned.
		Common.ConfigurationType configurationType = null;
		if ((newConfig.keyboard != Configuration.KEYBOARD_NOKEYS)
				&& (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)) {
			configurationType = Common.ConfigurationType.HARDWARE;
		} else {
			final int screenOrientation = newConfig.orientation;
			if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				configurationType = Common.ConfigurationType.LANDSCAPE;
			} else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				configurationType = Common.ConfigurationType.PORTRAIT;
			}
		}

		boolean updated = false;
		if (configurationType != null) {
			String configKey = null;
			// An app-specific mapping takes priority. Otherwise, or without the key, the global
			// key for the configuration is used.
			if (mIsKeyEnabled) {
				String currentAppTitle = getCurrentAppTitle();
				if (currentAppTitle != null) {
					Log.d(Common.TAG, "Current app is " + currentAppTitle);

					ComponentName currentApp = mEnabledApps.get(currentAppTitle);
					if (currentApp != null) {
						Log.d(
								Common.TAG,
								"Current app component is "
										+ currentApp.flattenToShortString());

						// Check if there is a preference set for the app
						configKey = Common.getAppKeyboardIdKey(currentApp,
								configurationType);
						String currId = mImePerConfig.get(configKey);
						if (currId != null) {
							return updateIme(configKey, transitionFlag);
						}
					}
				}
			}

			// No keyboard preference set for the app or key not enabled.
			// Continue with global keyboard preference
			configKey = Common.getGlobalKeyboardIdKey(configurationType);
			updated = updateIme(configKey, transitionFlag);
		}

		return updated;
	}

	/**
	 * A null or empty ticker shows nothing. Otherwise the flag chooses between a status
	 * notification and a toast, and any shown notification is cleared first.
	 */
	protected void pushNotification(boolean iconFlag, String tickerText) {
		if (tickerText != null && !tickerText.equals("")) {
			if (iconFlag) {
				statusNotification(tickerText);
			} else {
				clearNotification();

				Common.toastMessage(this, tickerText);
			}
		}
	}

	/**
	 * Displays a notification with input text.
	 * 
	 * @param tickerText
	 *            Text to be displayed.
	 */
	@SuppressWarnings("deprecation")
	protected void statusNotification(CharSequence tickerText) {
		NotificationManager nManager;
		CharSequence contentTitle = "Keyboard Manager";
		Context context;
		Intent notificationIntent;
		PendingIntent contentIntent;
		PackageManager pm = null;

		nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		pm = getPackageManager();

		if (nManager != null && pm != null) {
			context = getApplicationContext();

			notificationIntent = new Intent(this, KeyboardManager.class);
			contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification;

			// Built once and reused. A repeat with the same ticker text returns before notify, so
			// the notification is not reposted.
			if (mNotification == null) {
				notification = new Notification();
				notification.icon = R.drawable.statusbaricon;
				notification.tickerText = tickerText;
				notification.when = System.currentTimeMillis();
				notification.flags = Notification.FLAG_NO_CLEAR
						| Notification.FLAG_ONGOING_EVENT;
				notification.setLatestEventInfo(context, contentTitle, "",
						contentIntent);

				mNotification = notification;
			} else {
				notification = mNotification;

				if (tickerText.equals(notification.tickerText)) {
					return;
				}

				notification.tickerText = tickerText;
				notification.when = System.currentTimeMillis();
				notification.setLatestEventInfo(context, contentTitle, "",
						contentIntent);
			}

			nManager.notify(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Updates the default input method.
	 * 
	 * @param configKey
	 *            Configuration key whose mapped input method id is applied.
	 * @param transitionFlag
	 *            Whether the transition screen may be shown.
	 * @return True if the update was performed, false otherwise.
	 */
	protected boolean updateIme(String configKey, boolean transitionFlag) {
		// Returns true when a mapping exists and is either already active or switched
		// successfully. It returns false when no mapping exists or the switch throws.
		boolean updated = false;
		if (configKey != null) {
			String currId = mCurrId;
			String newId = mImePerConfig.get(configKey);

			if (newId == null) {
				Log.d(Common.TAG, "No ime mapping for configuration "
						+ configKey);
			} else {
				try {
					if (!newId.equals(currId)) {
						// The transition screen opens only on the configuration-change path and
						// only when the user allowed it.
						if (transitionFlag && mTransitionAllowed) {
							Intent activityIntent = new Intent(
									getBaseContext(), TransitionDialog.class);
							activityIntent.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK)
									.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
									.addFlags(
											Intent.FLAG_ACTIVITY_NO_USER_ACTION);
							this.getApplication().startActivity(activityIntent);
						}

						InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
						
						// Stop the previous IME before switching
						if(mKillPrevIme){
							Common.stopIme(this, currId);
						}

						// mCurrId is set only after the switch and broadcast succeed, so a failed
						// attempt leaves it unchanged and the next update tries again.
						imm.setInputMethod(null, newId);

						Intent updateImeIntent = new Intent(
								Intent.ACTION_INPUT_METHOD_CHANGED);
						updateImeIntent.putExtra("input_method_id", newId);
						sendBroadcast(updateImeIntent);

						mCurrId = newId;
					}

					updated = true;
				} catch (Exception e) {
					Log.e(Common.TAG,
							"Error occurred while switching keyboards to "
									+ newId, e);
					Common.toastMessage(this, "Exception caught: "
							+ e.toString());
				}
			}
		}

		return updated;
	}

	/**
	 * Removes the displayed notification.
	 */
	protected void clearNotification() {
		NotificationManager nManager;
		// Cancels only when this instance posted a notification. Resetting the field makes the
		// next statusNotification build a new one.
		if (mNotification != null) {
			nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (nManager != null) {
				nManager.cancel(NOTIFICATION_ID);
				mNotification = null;
			}
		}
	}

}
