package com.torriTra.android.utility.km;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
