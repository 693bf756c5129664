package com.prirevia.babykids;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
