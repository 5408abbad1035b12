package com.lormevio.accounting.util;

import android.content.Context;
import android.net.Uri;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * The older screens' helper for day starts, sizes, network state, preferences and phone numbers;
 * each member does what its namesake in DateUtils, AppUtils or PrefUtils does.
 */
public class CalendarUtils {

    /**
     * clearTime, normalize, truncateTime and resetTime all do the same thing. Each moves the given
     * calendar to the start of its day in place and returns nothing.
     */
    public static void clearTime(Calendar calendar) {
        DateUtils.truncateToDay(calendar);
    }

    public static void normalize(Calendar calendar) {
        DateUtils.truncateToDay(calendar);
    }

    public static void truncateTime(Calendar calendar) {
        DateUtils.truncateToDay(calendar);
    }

    public static void resetTime(Calendar calendar) {
        DateUtils.truncateToDay(calendar);
    }

    public static String formatDate(Date date) {
        return DateUtils.formatDate(date);
    }

    public static int dip2px(Context context, float dp) {
        return AppUtils.dpToPx(context, dp);
    }

    public static int toPx(Context context, float dp) {
        return AppUtils.dpToPx(context, dp);
    }

    public static int getStatusBarHeight(Context context) {
        return AppUtils.getStatusBarHeight(context);
    }

    /**
     * isNetworkConnected, isNetworkAvailable and isNetConnected give the same answer, so callers
     * can use any of them.
     */
    public static boolean isNetworkConnected(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }

    public static boolean isNetConnected(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        return AppUtils.isWifiConnected(context);
    }

    public static String formatMoney(double money, boolean withPlus, boolean abs) {
        return AppUtils.formatMoney(money, withPlus, abs);
    }

    /**
     * Same as formatMoney. The value is formatted as money, not as a plain number.
     */
    public static String formatNumber(double money, boolean withPlus, boolean abs) {
        return AppUtils.formatMoney(money, withPlus, abs);
    }

    public static boolean isPhoneNumber(String text) {
        return AppUtils.isPhoneNumber(text);
    }

    public static String formatPhone(String phone) {
        // formatPhone and hideMobileNo both mask the number rather than lay it out.
        return AppUtils.maskPhone(phone);
    }

    public static String hideMobileNo(String phone) {
        return AppUtils.maskPhone(phone);
    }

    /** A phone number as a name is masked; other names stay. */
    public static String formatName(String name) {
        return AppUtils.isPhoneNumber(name) ? AppUtils.maskPhone(name) : name;
    }

    /**
     * This returns the MD5 digest of the text, which cannot be turned back into it. upperCase is
     * passed through unchanged.
     */
    public static String encrypt(String text, boolean upperCase) {
        return AppUtils.md5(text, upperCase);
    }

    public static String hashString(String text, boolean upperCase) {
        return AppUtils.md5(text, upperCase);
    }

    public static boolean isSupportedChar(char c) {
        return AppUtils.isValidXmlChar(c);
    }

    public static String formatUrl(String url) {
        return AppUtils.toFullUrl(url);
    }

    public static Uri getActivityUri(Class<?> target, Map<String, String> params) {
        return AppUtils.buildJumpUri(target, params);
    }

    public static boolean joinQqGroup(Context context, String key) {
        return AppUtils.joinQqGroup(context, key);
    }

    public static void hideKeyboard(EditText editText) {
        AppUtils.hideKeyboard(editText);
    }

    public static void showKeyboard(EditText editText) {
        AppUtils.showSoftInput(editText);
    }

    public static String getString(Context context, String key) {
        return PrefUtils.getString(context, key);
    }

    /**
     * getString and getSpValue read the same preference with no default of their own.
     */
    public static String getSpValue(Context context, String key) {
        return PrefUtils.getString(context, key);
    }

    public static String getSharedString(Context context, String key, String defValue) {
        return PrefUtils.getString(context, key, defValue);
    }

    public static void setSpValue(Context context, String key, String value) {
        PrefUtils.putString(context, key, value);
    }

    public static void putSharedString(Context context, String key, String value) {
        PrefUtils.putString(context, key, value);
    }

    /**
     * The String and boolean overloads store to different preference types. A key written as one
     * type should be read back as the same type.
     */
    public static void putValue(Context context, String key, String value) {
        PrefUtils.putString(context, key, value);
    }

    public static void putValue(Context context, String key, boolean value) {
        PrefUtils.putBoolean(context, key, value);
    }

    public static void setPref(Context context, String key, boolean value) {
        PrefUtils.putBoolean(context, key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PrefUtils.getBoolean(context, key, defValue);
    }

    /**
     * An absent key reads as false.
     */
    public static boolean getBooleanPref(Context context, String key) {
        return PrefUtils.getBoolean(context, key, false);
    }
}
