package com.fenvozo.utils;

import android.util.Log;

import com.fenvozo.BuildConfig;

/**
 * Debug logging, silent unless BuildConfig.DEBUG. The tag is the class of the given object, or the
 * given class itself.
 */
public class ALog {

    private static final String TAG = "Fenvozo";

    public static void d(String message) {
        if (BuildConfig.DEBUG) Log.d(TAG, message);
    }

    public static void d(Object tag, String message) {
        if (BuildConfig.DEBUG) Log.d(tagOf(tag), message);
    }

    public static void v(Object tag, String message) {
        if (BuildConfig.DEBUG) Log.v(tagOf(tag), message);
    }

    private static String tagOf(Object tag) {
        Class<?> type = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        return type.getName();
    }
}
