/*
 * Activity that shows the main layout and finishes on its first gain of window focus, so it stays
 * up only until the system hands it the focus.
 */
package com.torriTra.android.utility.km;

import android.app.Activity;
import android.os.Bundle;

/**
 * A transparent screen shown while the keyboard switches. It finishes as soon as it has the
 * focus, so that the app in front gets its focus back with the new keyboard.
 */
public class TransitionDialog extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			finish();
		}
	}
}
