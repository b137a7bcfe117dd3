/*
 * Thin static wrappers that read and write string and int values in one private preference file,
 * which each call looks up again by name. The pen settings popup and other callers share this
 * file, so the same key means the same setting everywhere.
 */
package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the plugin (token, cloud document id, pen settings, server address) in one
 * preference file.
 */
public class SharedPreferenceUtils {
    private static final String FILE_NAME = "uniplugin_iapppdf";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putValue(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void putValue(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getValue(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static int getValue(Context context, String key, int defValue) {
        // A key must be read with the type it was written with; getInt on a key that holds a
        // string throws ClassCastException.
        return getPreferences(context).getInt(key, defValue);
    }
}
