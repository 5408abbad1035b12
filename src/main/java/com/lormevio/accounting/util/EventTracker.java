package com.lormevio.accounting.util;

import android.content.Context;

import com.belnorex.yystat.StatAgent;

/**
 * Records a user event (id and label, optionally one key/value detail) with the statistics agent.
 */
public class EventTracker {

    public static void onEvent(Context context, String eventId, String label) {
        StatAgent.onEvent(context, eventId, label);
    }

    /**
     * The key and value travel inside the label as "label;key=value", e.g. label "add", key
     * "type", value "cash" gives "add;type=cash". A null part shows as "null".
     */
    public static void onEvent(Context context, String eventId, String label, String key, String value) {
        StatAgent.onEvent(context, eventId, label + ";" + key + "=" + value);
    }

    /**
     * The trackEvent, track and logEvent overloads only forward to onEvent, so all of them produce
     * the same label.
     */
    public static void trackEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label);
    }

    public static void trackEvent(Context context, String eventId, String label, String key, String value) {
        onEvent(context, eventId, label, key, value);
    }

    public static void track(Context context, String eventId, String label) {
        onEvent(context, eventId, label);
    }

    public static void track(Context context, String eventId, String label, String key, String value) {
        onEvent(context, eventId, label, key, value);
    }

    public static void logEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label);
    }

    public static void logEvent(Context context, String eventId, String label, String key, String value) {
        onEvent(context, eventId, label, key, value);
    }
}
