package com.privotra.android.sunshine.util;

import android.util.Log;

/**
 * Log helpers: one tag per class, debug and error lines over android.util.Log.
 */
public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }
}
