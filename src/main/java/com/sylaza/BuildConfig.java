package com.sylaza;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
