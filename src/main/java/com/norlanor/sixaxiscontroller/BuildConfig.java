package com.norlanor.sixaxiscontroller;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
