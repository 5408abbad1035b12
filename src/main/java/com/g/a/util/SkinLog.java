/*
 * Writes messages to Android's error log under the tag "Skin" only when the private enabled flag
 * is true. The flag starts false and this class never changes it, so log produces no output.
 */
package com.g.a.util;

import android.util.Log;

public class SkinLog {
    private static boolean enabled = false;
    private static final String TAG = "Skin";

    public static void log(String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }
}
