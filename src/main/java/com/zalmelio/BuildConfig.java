package com.zalmelio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
