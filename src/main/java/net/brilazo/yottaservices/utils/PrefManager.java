/*
 * Wraps one SharedPreferences file behind typed static getters and setters. Each call fetches the
 * preferences anew from the given Context.
 */
package net.brilazo.yottaservices.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's own preferences file, YottaConstants.PREFS_FILE_NAME. Each get
 * returns the given default when the key was never written.
 */
public class PrefManager {

    private PrefManager() {}

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(YottaConstants.PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveBool(Context context, String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background. A read straight
        // afterwards sees the value, but a failed write is never reported.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBool(Context context, String key, boolean defaultValue) {
        // SharedPreferences throws ClassCastException when the key holds a value of another type;
        // the same holds for every getter here.
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void saveInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }
}
