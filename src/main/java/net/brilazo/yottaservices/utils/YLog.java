package net.brilazo.yottaservices.utils;

import android.util.Log;

/**
 * The app's logger. Debug and info lines are written only when YottaConstants.DEBUG_MODE is on;
 * warnings and errors are always written.
 */
public class YLog {

    private YLog() {}

    public static void d(String tag, String message) {
        if (YottaConstants.DEBUG_MODE)
            Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (YottaConstants.DEBUG_MODE)
            Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, Throwable throwable) {
        Log.e(tag, throwable.getMessage(), throwable);
    }
}
