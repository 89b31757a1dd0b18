/*
 * Shared constants and static helpers for the keyboard manager. They build the preference keys for
 * per-app and global keyboard choices, and run sh or su commands to find and stop an input
 * method's processes through ps output. They also show the key and app-selection dialogs. The list
 * of enabled apps is stored as one "|"-joined string of flattened component names:
 * getEnabledAppList reads and prunes it, and updateEnabledAppList rewrites it. rootProc is the one
 * piece of shared mutable state, held between acquireRoot and releaseRoot.
 */
package com.torriTra.android.utility.km;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Common {

	// Shared Preferences Key
	static final String PREFS_NAME = "Keyboard-Manager-Preferences-1.3";
	/**
	 * MODE_PRIVATE keeps the preferences file readable only by this app; every reader and writer
	 * here opens it with the same name and mode.
	 */
	static final int PREFS_PERMS = Context.MODE_PRIVATE;
	static final String TOGGLE_STATE = "start-pref";
	static final String BOOT_STATE = "boot-pref";
	static final String ICON_STATE = "notify-icon-pref";
	static final String TRANSITION_SCREEN_STATE = "transition-screen-pref";
	static final String KILL_PREV_IME = "kill-prev-ime-pref";
	static final String DEFAULT_KEYBOARD_LABEL = "Default";
	static final String DEFAULT_KEYBOARD_ID = "default_id";
	static final String GLOBAL_KEYBOARD_PREF_KEY = "global_pref";
	static final String APP_KEYBOARD_PREF_KEY = "app_pref";
	static final String APPS_KEYBOARD_PREF_SCREEN_KEY = "appskeyboard_pref";
	/**
	 * Prefix shared by both key builders below, so global and per-app keyboard keys live in one
	 * namespace.
	 */
	static final String KEYBOARD_PREF_PREFIX = "keyboardId";
	static final String ROOT_ACCESS = "root-access";
	static final String PID_COL = "PID";
	static final String APPS_LIST_KEY = "apps_list";
	static final String ADD_APPS_PREF_KEY = "add_apps_pref";
	static final String UPDATE_ENABLED_APP_LIST_KEY = "update_enabled_app_list";
	static final String TICKER_INTENT_KEY = "com.torriTra.android.utility.km.tickerText";
	static final String SERVICE_BUNDLE_KEY = "com.torriTra.android.utility.km.serviceBundle";
	/**
	 * Fallback column used when no line of ps output contains a "PID" header token.
	 */
	static final int DEFAULT_PS_PID_INDEX = 1;
	static final String TAG = "KeyboardManager";
	static final String KM_KEY_PACKAGE_NAME = "com.torriTra.android.utility.extras.km.key";
	static final String INSTALLER_PACKAGE_NAME = "com.torriTra.android.utility.kmLauncher";

	/**
	 * The name() of each value becomes the last segment of a keyboard preference key.
	 * removeStaleAppPreferences walks values(), so a new value is covered by cleanup
	 * automatically.
	 */
	enum ConfigurationType {
		PORTRAIT, LANDSCAPE, HARDWARE,
	};

	/**
	 * Names are used verbatim as the signal argument, e.g. TERM gives "kill -TERM".
	 */
	enum KillSignal {
		STOP, CONT, KILL, HUP, TERM,
	};

	/**
	 * name() is passed to ProcessBuilder as the program to run, so these constants must match the
	 * shell binaries' names exactly, lowercase included.
	 */
	enum Shell {
		sh, su,
	};

	static void toastMessage(Context caller, String message) {
		Toast.makeText(caller, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each log helper writes to logcat under TAG and also shows the same text as a long toast, so
	 * the caller must be a Context that can show toasts.
	 */
	static void logError(Context caller, String message) {
		Log.e(TAG, message);
		toastMessage(caller, message);
	}

	static void logInfo(Context caller, String message) {
		Log.i(TAG, message);
		toastMessage(caller, message);
	}

	static void logWarning(Context caller, String message) {
		Log.w(TAG, message);
		toastMessage(caller, message);
	}

	/**
	 * Returns true only when getApplicationInfo finds the key package; a NameNotFoundException
	 * leaves the result false.
	 */
	static boolean checkForKey(Context context) {
		boolean returnVal = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getApplicationInfo(KM_KEY_PACKAGE_NAME, 0);
			returnVal = true;
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		}
		return returnVal;
	}

	/**
	 * For PORTRAIT this yields "keyboardId.global_pref.PORTRAIT".
	 */
	static String getGlobalKeyboardIdKey(ConfigurationType configuration) {
		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(KEYBOARD_PREF_PREFIX).append(".")
				.append(GLOBAL_KEYBOARD_PREF_KEY).append(".")
				.append(configuration.name());
		return keyBuilder.toString();
	}

	/**
	 * For component com.example/.Main in LANDSCAPE this yields
	 * "keyboardId.app_pref.com.example/.Main.LANDSCAPE"; removeStaleAppPreferences rebuilds
	 * exactly these keys to delete them.
	 */
	static String getAppKeyboardIdKey(ComponentName appCmp,
			ConfigurationType configuration) {
		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(KEYBOARD_PREF_PREFIX).append(".")
				.append(APP_KEYBOARD_PREF_KEY).append(".")
				.append(appCmp.flattenToShortString()).append(".")
				.append(configuration.name());
		return keyBuilder.toString();
	}

	/**
	 * Clears only the main toggle; commit writes synchronously, so a BootLauncher run afterwards
	 * sees the service as off.
	 */
	static void disableKM(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				PREFS_PERMS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(TOGGLE_STATE, false);
		editor.commit();
	}

	/**
	 * A single su process shared by acquireRoot and releaseRoot.
	 */
	static Process rootProc;

	/**
	 * Destroys any previous su process before starting a new one, so at most one is held. Any
	 * exception during start gives false after an error toast.
	 */
	static boolean acquireRoot(Context caller) {
		boolean returnVal = true;
		Log.i(TAG, "Requesting root priviledges");
		try {
			if (Common.rootProc != null) {
				Common.rootProc.destroy();
			}
			Common.rootProc = new ProcessBuilder(
					Shell.su.name()).redirectErrorStream(true).start();
		} catch (Exception e) {
			logError(caller, "Unable to obtain root priviledges...");
			returnVal = false;
		}
		return returnVal;
	}

	/**
	 * Destroys the held su process if there is one; rootProc keeps its reference afterwards.
	 */
	static void releaseRoot() {
		Log.d(TAG, "Releasing root priviledges/process");
		if (Common.rootProc != null) {
			Common.rootProc.destroy();
		}
	}

	/**
	 * Maps each enabled input method's id to its info. Returns null when the input method service
	 * is unavailable.
	 */
	static HashMap<String, InputMethodInfo> getIdInfoMap(Context context) {
		InputMethodManager imeManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
		HashMap<String, InputMethodInfo> returnVal;
		if (imeManager == null) {
			returnVal = null;
		} else {
			List<InputMethodInfo> imesInfo = imeManager.getEnabledInputMethodList();
			returnVal = new HashMap<String, InputMethodInfo>(imesInfo.size());
			for (InputMethodInfo imi : imesInfo) {
				returnVal.put(imi.getId(), imi);
			}
		}
		return returnVal;
	}

	/**
	 * Sends one TERM per pid, all in a single su session. For pids ["123","456"] the commands are
	 * "kill -TERM 123" and "kill -TERM 456". A null pid list, meaning the id is not an enabled
	 * IME, is only logged.
	 */
	static void stopIme(Context caller, String imeId) {
		List<String> pidList = retrieveImePid(caller, imeId);
		if (pidList != null) {
			int numPids = pidList.size();
			String[] killCommands = new String[numPids];
			for (int i = 0; i < numPids; i++) {
				killCommands[i] = "kill -".concat(KillSignal.TERM.name()).concat(" ").concat(pidList.get(i));
			}
			runCommand(Shell.su, killCommands);
		} else {
			Log.e(TAG, "Error occurred while trying to retrieve pids for ime id: ".concat(imeId));
		}
	}

	/**
	 * Resolves the IME's service process name and collects its pids from ps. Returns null when the
	 * id is not among the enabled input methods.
	 */
	static List<String> retrieveImePid(Context caller, String imeId) {
		List<String> returnVal = null;
		Map<String, InputMethodInfo> imeIdInfo = getIdInfoMap(caller);
		if (imeIdInfo.containsKey(imeId)) {
			InputMethodInfo currIme = imeIdInfo.get(imeId);
			if (currIme != null) {
				String currImeProcessName = currIme.getServiceInfo().processName;
				returnVal = retrieveProcessPids(currImeProcessName);
			}
		}
		return returnVal;
	}

	// The output using ps might be system specific
	// So find the column for PID in the current system
	static int getPsPidIndex() {
		// The first "PID" token found on any line wins; for a header "USER PID PPID ..." the index
		// is 1. Lines are split the same way as in retrieveProcessPids, so a leading-whitespace
		// empty token shifts both indices alike.
		int returnVal = DEFAULT_PS_PID_INDEX;
		String command = "ps -h";
		String output = runCommand(Shell.sh, command);
		if (output != null) {
			String[] outputLines = output.split("\n");
			for (String line : outputLines) {
				String[] lineParts = line.split("\\s+");
				for (int i = 0; i < lineParts.length; i++) {
					if (lineParts[i].equals(PID_COL)) {
						return i;
					}
				}
			}
		} else {
			Log.e(TAG, "Unable to run command ".concat(command));
		}
		return returnVal;
	}

	/**
	 * Filters ps output through grep for the quoted process name; grep keeps every line containing
	 * it, including longer names. The result is an empty list rather than null when the command
	 * fails. The PID column index comes from a second ps run through getPsPidIndex.
	 */
	static List<String> retrieveProcessPids(String processName) {
		List<String> pidList;
		String command = "ps|grep ".concat(shellQuote(processName));
		String output = runCommand(Shell.sh, command);
		if (output == null) {
			Log.e(TAG, "Unable to run command ".concat(command));
			pidList = Collections.emptyList();
		} else {
			int pidColIndex = getPsPidIndex();
			String[] outputLines = output.split("\n");
			pidList = new ArrayList<String>(outputLines.length);

			for (String line : outputLines) {
				String[] lineParts = line.split("\\s+");
				// The length check skips blank or one-token lines, the index bound avoids reading
				// past short lines, and the digit match drops header and non-numeric tokens. For
				// "u0_a12 1234 ... com.foo.ime" with index 1 the pid kept is "1234".
				if (lineParts.length >= 2 && pidColIndex < lineParts.length
						&& lineParts[pidColIndex].matches("\\d+")) {
					pidList.add(lineParts[pidColIndex]);
				}
			}
		}
		return pidList;
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), so a'b becomes 'a'\''b' and the shell passes it to grep as one literal
		// argument.
		return "'".concat(value.replace("'", "'\\''")).concat("'");
	}

	/**
	 * Returns parallel label and id arrays of size n+1. Index 0 is the "Default" entry with
	 * DEFAULT_KEYBOARD_ID, and entry i is enabled IME i-1, so with two IMEs the arrays hold three
	 * items each.
	 */
	static Pair<CharSequence[], CharSequence[]> getKeyboardsInfo(Context context) {
		InputMethodManager imeManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
		List<InputMethodInfo> imes = imeManager.getEnabledInputMethodList();
		int imesSize = imes.size();
		CharSequence[] keyboardLabels = new CharSequence[imesSize + 1];
		CharSequence[] keyboardIds = new CharSequence[imesSize + 1];
		keyboardLabels[0] = DEFAULT_KEYBOARD_LABEL;
		keyboardIds[0] = DEFAULT_KEYBOARD_ID;
		PackageManager pm = context.getPackageManager();
		for (int i = 1; i < imesSize + 1; i++) {
			InputMethodInfo imi = imes.get(i-1);
			keyboardLabels[i] = imi.loadLabel(pm);
			keyboardIds[i] = imi.getId();
		}
		return new Pair<CharSequence[], CharSequence[]>(keyboardLabels, keyboardIds);
	}

	/**
	 * Starts the shell with stderr merged into stdout, writes each command newline-terminated,
	 * waits for exit, then reads the output. Returns null on any exception, and an empty string
	 * when nothing was printed.
	 */
	static String runCommand(Shell shell, String... commands) {
		String output;
		try {
			Process shellProc = new ProcessBuilder(shell.name()).redirectErrorStream(true).start();
			DataOutputStream shellIn = new DataOutputStream(shellProc.getOutputStream());
			DataInputStream shellOut = new DataInputStream(shellProc.getInputStream());
			for (String command : commands) {
				shellIn.writeBytes(command.concat("\n"));
				shellIn.flush();
			}
			// Closing stdin gives the shell end of input so it exits after the last command;
			// without it waitFor would block.
			shellIn.close();
			shellProc.waitFor();
			// Reads only the byte count reported available once the process has exited, in chunks
			// no larger than the buffer.
			int outBytes = shellOut.available();
			int bufferSize = 2096;
			byte outBuffer[] = new byte[bufferSize];
			StringBuilder outputBuilder = new StringBuilder();
			while (outBytes > 0) {
				int readOutBytes = shellOut.read(outBuffer, 0, Math.min(outBytes, bufferSize));
				if (readOutBytes == -1) {
					break;
				}
				outputBuilder.append(new String(outBuffer, 0, readOutBytes));
				outBytes -= readOutBytes;
			}
			output = outputBuilder.toString();
			shellOut.close();
			shellProc.destroy();
		} catch (Exception e) {	
			Log.e(TAG, "Error occurred while running command ".concat(
					Arrays.toString(commands)).concat(" with shell ").concat(
					shell.name()));
			output = null;
		}
		return output;
	}

	static void launchKMKeyDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Keyboard Manager Key Required!")
				.setMessage("Get the Keyboard Manager Key to enable this feature!")
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("Get Key!",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent marketIntent = new Intent(
										Intent.ACTION_VIEW, Uri.parse("market://details?id="
												+ Common.KM_KEY_PACKAGE_NAME));
								activity.startActivity(marketIntent);
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Saved apps that are no longer launchable are pruned and persisted before the dialog opens,
	 * so that pruning stays even on Cancel. Checkbox clicks edit savedAppsInfo in place. Only Done
	 * writes the edited list and notifies the service.
	 */
	static void selectAppDialog(final Activity activity) {
		final Context context = activity.getApplicationContext();
		final Map<String, ComponentName> allAppsInfo = getAllApps(context);
		final Map<String, ComponentName> savedAppsInfo = getEnabledAppList(context);
		Iterator<String> iterator = savedAppsInfo.keySet().iterator();
		while (iterator.hasNext()) {
			String appTitle = iterator.next();
			if (!allAppsInfo.containsKey(appTitle)) {
				iterator.remove();
			}
		}
		updateEnabledAppList(context, savedAppsInfo.values().toArray(new ComponentName[0]));
		// allAppsInfo is a TreeMap, so items appear sorted by title, and a click's index maps
		// straight back into dialogItems.
		final String[] dialogItems = allAppsInfo.keySet().toArray(new String[0]);
		final boolean[] checkedDialogItems = new boolean[dialogItems.length];
		for (int i = 0; i < dialogItems.length; i++) {
			if (savedAppsInfo.containsKey(dialogItems[i])) {
				checkedDialogItems[i] = true;
			} else {
				checkedDialogItems[i] = false;
			}
		}
		new AlertDialog.Builder(activity)
				.setTitle("Select app(s)")
				.setMultiChoiceItems(dialogItems, checkedDialogItems,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								String item = dialogItems[which];
								if (isChecked) {
									ComponentName itemCmp = allAppsInfo
											.get(item);
									savedAppsInfo.put(item, itemCmp);
								} else {
									savedAppsInfo.remove(item);
								}
							}

						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("Done",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								int newAppsCount = savedAppsInfo.size();
								// The service is told through a bundle flag to reload the list,
								// and startService also starts it if it is not running.
								ComponentName[] appsCmp = savedAppsInfo.values().toArray(new ComponentName[newAppsCount]);
								updateEnabledAppList(context, appsCmp);

								// Restart KeyboardSwitcher if it was stopped
								Bundle serviceBundle = new Bundle(1);
								serviceBundle.putBoolean(
										Common.UPDATE_ENABLED_APP_LIST_KEY, true);
								Intent serviceIntent = new Intent(context,
										KeyboardSwitcher.class).putExtra(
										SERVICE_BUNDLE_KEY, serviceBundle);
								context.startService(serviceIntent);

								// Update the enabled app list
								if (activity instanceof KeyboardManager) {
									((KeyboardManager) activity)
											.updateAppScreen();
								}

								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Parses the stored "|"-joined component list into a title-sorted map. An empty stored string
	 * splits to [""], which restoreCmp turns into null, giving an empty map. Components whose
	 * title cannot be found are dropped, and the pruned list is written back. Apps sharing a title
	 * keep only the last one read.
	 */
	static Map<String, ComponentName> getEnabledAppList(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				PREFS_PERMS);
		String savedApps = settings.getString(Common.APPS_LIST_KEY, "");
		// The pipe is escaped because split takes a regex, where a bare "|" means alternation.
		String[] appList = savedApps.split("\\|");
		Map<String, ComponentName> appsInfo = new TreeMap<String, ComponentName>();
		for (String appCmp : appList) {
			ComponentName cmp = restoreCmp(appCmp);
			if (cmp != null){
				String appTitle = getAppTitle(context, cmp);
				if (appTitle != null) {
					appsInfo.put(appTitle, cmp);
				}
			}
		}
		updateEnabledAppList(context, appsInfo.values().toArray(new ComponentName[0]));
		return appsInfo;
	}

	/**
	 * Joins flattened names with "|", e.g. two components give "a/.X|b/.Y". An empty array stores
	 * "", which getEnabledAppList reads back as no apps.
	 */
	static void updateEnabledAppList(Context context, ComponentName[] cmpList) {
		SharedPreferences settings = context.getSharedPreferences(
				Common.PREFS_NAME, Common.PREFS_PERMS);
		SharedPreferences.Editor editor = settings.edit();
		StringBuilder flattenedList = new StringBuilder();
		boolean first = true;
		for(ComponentName cmp: cmpList) {
			if (first) {
				first = false;
			} else {
				flattenedList.append("|");
			}
			flattenedList.append(cmp.flattenToShortString());
		}
		editor.putString(Common.APPS_LIST_KEY, flattenedList.toString()).commit();
	}

	/**
	 * Removes the per-app keyboard key for every configuration of each given component and commits
	 * once for the whole batch.
	 */
	static void removeStaleAppPreferences(Context context,
			ComponentName[] staleCmpList) {
		SharedPreferences settings = context.getSharedPreferences(
				Common.PREFS_NAME, Common.PREFS_PERMS);
		SharedPreferences.Editor editor = settings.edit();
		ConfigurationType[] configurations = ConfigurationType.values();
		for (ComponentName staleCmp : staleCmpList) {
			for (ConfigurationType configuration : configurations) {
				String prefKey = Common.getAppKeyboardIdKey(staleCmp,
						configuration);
				editor.remove(prefKey);
			}
		}
		editor.commit();
	}

	static ComponentName restoreCmp(String flattenedCmp) {
		// The empty check covers the "" token that splitting an empty stored list yields.
		return flattenedCmp.length() == 0? null: ComponentName.unflattenFromString(flattenedCmp);
	}

	/**
	 * Returns the activity's label, or null when the package manager cannot find the component.
	 */
	static String getAppTitle(Context context, ComponentName cmp) {
		String title;
		PackageManager manager = context.getPackageManager();
		try {
			title = manager.getActivityInfo(cmp, 0).loadLabel(manager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Unable to find label for component name " + cmp);
			title = null;
		}
		return title;
	}

	/**
	 * Collects every launcher activity keyed by its label, skipping those whose label cannot be
	 * loaded. Returns null only when the query itself returns null; labels shared by two apps keep
	 * whichever comes last.
	 */
	static Map<String, ComponentName> getAllApps(Context context) {
		Map<String, ComponentName> appsInfo = null;
		PackageManager manager = context.getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = manager.queryIntentActivities(main, 0);
		if (apps == null) {
			Log.e(Common.TAG, "Unable to retrieve device applications.");
		} else {
			appsInfo = new TreeMap<String, ComponentName>();
			for (ResolveInfo appInfo : apps) {
				ComponentName appCmp = new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
				String appTitle = getAppTitle(context, appCmp);
				if (appTitle != null) {
					appsInfo.put(appTitle, appCmp);
				}
			}
		}
		return appsInfo;
	}
}
