/*
 * Helpers that set up the simulated device before the app code runs: two enabled keyboards and the
 * permission to switch them, installed packages with launcher activities, and the front task. They
 * also read back the shared settings and the current keyboard. All state goes into Robolectric's
 * shadows of the application, package manager, input method manager and activity manager, which
 * Robolectric resets between tests.
 */
package com.torriTra.android.utility.km;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

/** The device state that the tests give the app through Robolectric's shadows. */
final class TestDevice {
	/**
	 * Ids in package/.Class form, matching the two keyboards that giveKeyboards enables.
	 */
	static final String ALPHA_ID = "com.example.alpha/.AlphaIme";
	static final String BETA_ID = "com.example.beta/.BetaIme";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences settings() {
		// The same preferences file that the app reads, named by Common.PREFS_NAME.
		return app().getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Enables the keyboards Alpha and Beta, Alpha running in the given process, and lets the app switch them. */
	static void giveKeyboards(String alphaProcessName) {
		InputMethodInfo alpha = new InputMethodInfo("com.example.alpha",
				"com.example.alpha.AlphaIme", "Alpha", null);
		// The kill option looks for this process name; most tests pass null.
		alpha.getServiceInfo().processName = alphaProcessName;
		shadowOf((InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE))
				.setEnabledInputMethodInfoList(Arrays.asList(alpha, new InputMethodInfo(
						"com.example.beta", "com.example.beta.BetaIme", "Beta", null)));
		// Switching writes the default input method into secure settings, which needs this
		// permission.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
	}

	static String currentIme() {
		// Null until something has set a keyboard.
		return Settings.Secure.getString(app().getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
	}

	private static PackageInfo install(String packageName) {
		// A bare package: only the package names are set.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		return info;
	}

	static void installKey() {
		shadowOf(app().getPackageManager()).installPackage(install(Common.KM_KEY_PACKAGE_NAME));
	}

	/** Installs an app whose launcher activity carries the given label. */
	static ComponentName installApp(String packageName, String label) {
		PackageInfo info = install(packageName);
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = packageName;
		activity.name = packageName + ".Main";
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = info.applicationInfo;
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(app().getPackageManager()).addOrUpdateActivity(activity);
		ComponentName cmp = new ComponentName(packageName, activity.name);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN and LAUNCHER filter lets queries for launcher activities return this app under
		// its label.
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(cmp, launcher);
		return cmp;
	}

	/** Makes the app's task the one in front. */
	static void toFront(ComponentName app) {
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.baseActivity = app;
		// Replaces the whole task list with this one task, whose base activity is the given
		// component.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(front));
	}
}
