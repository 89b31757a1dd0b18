/*
 * Handles a package-removal broadcast: when the removed package is the KM launcher, it disables
 * the keyboard manager and stops the KeyboardSwitcher service.
 */
package com.torriTra.android.utility.km;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PackageRemovalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();

        // The scheme-specific part of a package URI is the bare package name, so this is an exact
        // name match.
        if (data.getSchemeSpecificPart().equals("com.torriTra.android.utility.kmLauncher")) {
            Log.i(Common.TAG, "KM Launcher was uninstalled. Keyboard Manager will be disabled");
            Common.disableKM(context);
            Intent myService = new Intent(context, KeyboardSwitcher.class);
            context.stopService(myService);
        }
    }
}
