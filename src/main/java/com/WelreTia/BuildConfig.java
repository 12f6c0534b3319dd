package com.WelreTia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
