/*
 * Dialog preference that shows one spinner per configuration, each listing the same keyboards, and
 * stores the picked keyboard id for each configuration. onBindDialogView loads the keyboard list
 * into mKeyboardsInfo and preselects the stored ids. onDialogClosed reads the spinner positions
 * back through that same list, so it must run after a bind. On OK, each changed choice is offered
 * to the change listener and written only if there is no listener or the listener accepts it.
 */
package com.torriTra.android.utility.km;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;

/**
 * Chooses the keyboard for each configuration. A choice is stored under
 * "keyboardId.<key>.<CONFIGURATION>" once the change listener accepts it.
 */
public class KeyboardPreferences extends DialogPreference {
	// One spinner per configuration, in the order of Common.ConfigurationType
	private static final int[] SPINNER_IDS = { R.id.portraitPref,
			R.id.landscapePref, R.id.hardwarePref };
	private final Spinner[] mSpinners = new Spinner[SPINNER_IDS.length];
	/**
	 * first holds the labels shown in the spinners, second the keyboard ids at the same positions.
	 */
	private Pair<CharSequence[], CharSequence[]> mKeyboardsInfo;

	public KeyboardPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.keyboard_preferences);
	}

	private String getKeyboardIdKey(Common.ConfigurationType configuration) {
		// For key global_pref and PORTRAIT this gives keyboardId.global_pref.PORTRAIT.
		return Common.KEYBOARD_PREF_PREFIX + "." + getKey() + "."
				+ configuration.name();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mKeyboardsInfo = Common.getKeyboardsInfo(getContext());
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				getContext(), android.R.layout.simple_spinner_item,
				mKeyboardsInfo.first);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SharedPreferences settings = getSharedPreferences();
		for (Common.ConfigurationType configuration : Common.ConfigurationType.values()) {
			int i = configuration.ordinal();
			mSpinners[i] = (Spinner) view.findViewById(SPINNER_IDS[i]);
			mSpinners[i].setAdapter(adapter);
			String storedId = settings.getString(getKeyboardIdKey(configuration),
					Common.DEFAULT_KEYBOARD_ID);
			// An id missing from the list gives -1, so the first entry is shown instead.
			int position = Arrays.asList(mKeyboardsInfo.second).indexOf(storedId);
			mSpinners[i].setSelection(Math.max(position, 0));
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult) {
			return;
		}

		SharedPreferences settings = getSharedPreferences();
		// A listener set on this preference must be a
		// KeyboardManager.KeyboardPreferenceChangeListener, because it is cast below.
		OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
		for (Common.ConfigurationType configuration : Common.ConfigurationType.values()) {
			String key = getKeyboardIdKey(configuration);
			int position = mSpinners[configuration.ordinal()].getSelectedItemPosition();
			String keyboardId = mKeyboardsInfo.second[position].toString();
			// Unchanged choices are neither offered nor written, including picking the default
			// when nothing is stored.
			if (keyboardId.equals(settings.getString(key, Common.DEFAULT_KEYBOARD_ID))) {
				continue;
			}

			// The key names the configuration, which the Preference form of the listener can't
			if (listener == null
					|| ((KeyboardManager.KeyboardPreferenceChangeListener) listener)
							.onPreferenceChange(key, keyboardId)) {
				// A refusal leaves the old value stored.
				settings.edit().putString(key, keyboardId).commit();
			}
		}
	}
}
