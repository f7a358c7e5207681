package com.soldetra.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
