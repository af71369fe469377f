package com.lorderex.share.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
