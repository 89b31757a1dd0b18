/*
 * Declares the custom permission name string used to launch the manager.
 */
package com.torriTra.android.utility.km;

public final class Manifest {
	public static final class permission {
		public static final String LAUNCH_KM = "com.torriTra.android.utility.km.LAUNCH_KM";
	}
}
