package com.lormevio.accounting.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * Reads and writes the app's settings in its default shared preferences. A missing string reads
 * as "" unless a default is given.
 */
public class PrefUtils {

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so a passed activity is not held. Every method here reads
        // and writes the same default file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getString(Context context, String key) {
        // A missing key reads as "" and never as null. A key stored with another type throws
        // ClassCastException, as in every getter here.
        return prefs(context).getString(key, "");
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    /**
     * getStringOrDefault and setString are aliases of getString and putString.
     */
    public static String getStringOrDefault(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background. A following get sees the new value at once.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing boolean reads as false here, unlike getFlag.
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    /**
     * getBooleanOrDefault and getBooleanPref are aliases of getBoolean.
     */
    public static boolean getBooleanOrDefault(Context context, String key, boolean defValue) {
        return getBoolean(context, key, defValue);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return getBoolean(context, key, defValue);
    }

    /** A flag is on until it is put to false. */
    public static boolean getFlag(Context context, String key) {
        // The default is true, so a key never written counts as on.
        return getBoolean(context, key, true);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    /**
     * put, putValue, putBooleanPref and the boolean setValue are aliases of putBoolean.
     */
    public static void put(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void putValue(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void setValue(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    /**
     * This setValue overload stores a long. Which overload runs depends on the argument's static
     * type.
     */
    public static void setValue(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static Set<String> getStringSet(Context context, String key) {
        // A missing key gives null here, not an empty set, unlike getString. The returned set must
        // not be modified.
        return prefs(context).getStringSet(key, null);
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        prefs(context).edit().putStringSet(key, values).apply();
    }
}
