/*
 * Builds the KeyboardManager activity and walks its preference tree depth first, printing one line
 * per preference. It then draws the window's decor view into a bitmap and writes it out as a PNG.
 * Native graphics mode makes the drawing produce real pixels.
 */
package com.torriTra.android.utility.km;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: opens the settings screen as the launcher does, prints its preferences
 * and saves a screenshot to target/keyboard-manager.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		KeyboardManager activity = Robolectric.buildActivity(KeyboardManager.class)
				.setup().get();
		print(activity.getPreferenceScreen(), "");

		View decor = activity.getWindow().getDecorView();
		// The size comes from the layout done by setup(); a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/keyboard-manager.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			// Each line reads key | title | summary, plus the checked state for checkboxes.
			System.out.println(indent + pref.getKey() + " | " + pref.getTitle() + " | "
					+ pref.getSummary() + (pref instanceof CheckBoxPreference
							? " | checked=" + ((CheckBoxPreference) pref).isChecked() : ""));
			if (pref instanceof PreferenceGroup) {
				// Nested groups print their children two spaces further in.
				print((PreferenceGroup) pref, indent + "  ");
			}
		}
	}
}
