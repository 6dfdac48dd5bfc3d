package com.fenvozo;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
