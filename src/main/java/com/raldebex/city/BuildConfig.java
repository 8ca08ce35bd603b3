package com.raldebex.city;

public final class BuildConfig {
    public final static boolean DEBUG   = false;
}
