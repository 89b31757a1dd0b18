/*
 * Feeds lines to the device log file at target/device.log. Checks that a running KeyboardSwitcher
 * empties the file once started, then reacts to a START line by applying the keyboard of the app
 * now in front.
 */
package com.torriTra.android.utility.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 10, through stubs/logcat and its device log. */
@RunWith(RobolectricTestRunner.class)
public class LogReaderTest {
	private static final File DEVICE_LOG = new File("target/device.log");

	private void log(String line) throws Exception {
		// Opened in append mode, so each call adds one line after the earlier ones.
		try (FileWriter writer = new FileWriter(DEVICE_LOG, true)) {
			writer.write(line + "\n");
		}
	}

	private static boolean waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds; the final check lets a late success
		// still count.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void startLineSwitchesToFrontAppKeyboard() throws Exception {
		TestDevice.giveKeyboards(null);
		TestDevice.installKey();
		ComponentName maps = TestDevice.installApp("com.example.maps", "Maps");
		Common.updateEnabledAppList(TestDevice.app(), new ComponentName[] { maps });
		TestDevice.settings().edit().putBoolean("start-pref", true)
				.putString("keyboardId.global_pref.PORTRAIT", TestDevice.BETA_ID)
				.putString(Common.getAppKeyboardIdKey(maps, Common.ConfigurationType.PORTRAIT),
						TestDevice.ALPHA_ID).commit();
		// The settings screen is in front at start, so the global PORTRAIT Beta applies rather
		// than Maps' Alpha.
		TestDevice.toFront(new ComponentName(TestDevice.app(), KeyboardManager.class));
		log("I/ActivityManager(  100): START earlier line that the reader clears");

		ServiceController<KeyboardSwitcher> service = Robolectric
				.buildService(KeyboardSwitcher.class).create().startCommand(0, 1);
		try {
			assertEquals(TestDevice.BETA_ID, TestDevice.currentIme());
			assertTrue(waitFor(() -> DEVICE_LOG.length() == 0));

			// Maps comes to the front before its START line is written, so the front task is Maps
			// when the line is read.
			TestDevice.toFront(maps);
			log("I/ActivityManager(  100): START u0 {cmp=com.example.maps/.Main} from pid 200");
			assertTrue(waitFor(() -> TestDevice.ALPHA_ID.equals(TestDevice.currentIme())));
		} finally {
			service.destroy();
		}
	}
}
