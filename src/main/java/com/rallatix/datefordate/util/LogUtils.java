package com.rallatix.datefordate.util;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log with one tag format for the whole app.
 */
public class LogUtils {
    private static final String LOG_PREFIX = "d4d_";
    /**
     * Older Android versions refuse tags longer than 23 characters.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * The class's simple name with the app prefix, cut to the allowed length.
     */
    public static String makeLogTag(Class cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        if (tag.length() > MAX_LOG_TAG_LENGTH) {
            tag = tag.substring(0, MAX_LOG_TAG_LENGTH);
        }
        return tag;
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
