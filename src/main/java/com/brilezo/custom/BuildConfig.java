package com.brilezo.custom;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
