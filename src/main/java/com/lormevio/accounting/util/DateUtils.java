package com.lormevio.accounting.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats and day arithmetic. Formats are new per call, since DateFormat is not thread-safe.
 */
public class DateUtils {
    /**
     * A fixed 24 hours. Days around a daylight-saving change are an hour shorter or longer, which
     * the callers absorb by rounding.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    }

    public static DateFormat getDayFormat() {
        return getDateFormat();
    }

    public static DateFormat getMonthFormat() {
        return new SimpleDateFormat("yyyy-MM", Locale.CHINA);
    }

    public static DateFormat getTimeFormat() {
        return new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    }

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    }

    public static DateFormat getDateTimeMillisFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    }

    public static String formatDate(Date date) {
        return getDateFormat().format(date);
    }

    public static String formatDateWithPattern(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /** Parses yyyy-MM-dd; null when the text is not such a date. */
    public static Date parseDate(String text) {
        return parseDateWithPattern(text, "yyyy-MM-dd");
    }

    public static Date parseDateWithPattern(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            // Parsing is lenient, so an out-of-range month or day rolls over instead of failing.
            // Text after a matched date is ignored.
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Sets the calendar to the start of its day and returns it. */
    public static Calendar truncateToDay(Calendar calendar) {
        // Fields are set in the calendar's own time zone. The same instance is returned.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static void clearTime(Calendar calendar) {
        truncateToDay(calendar);
    }

    public static Calendar getTodayStart() {
        return truncateToDay(Calendar.getInstance());
    }

    /** Whole days from one date to another, negative when the second is earlier. */
    public static int daysUntil(Date from, Date to) {
        // floor makes any earlier part-day count as -1. For example, one hour earlier gives -1,
        // not 0.
        return (int) Math.floor((to.getTime() - from.getTime()) / (double) DAY_MILLIS);
    }

    /** Days between the two dates' days, either order. */
    public static int daysBetween(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        long diff = truncateToDay(c1).getTimeInMillis() - truncateToDay(c2).getTimeInMillis();
        // Rounding turns a 23- or 25-hour day into 1.
        return (int) Math.round(Math.abs(diff) / (double) DAY_MILLIS);
    }

    /** Whole days between two instants, either order, counting full 24 hours. */
    public static int absDaysBetweenUnTruncated(Date date1, Date date2) {
        // Division truncates, so 47 hours gives 1.
        return (int) (Math.abs(date1.getTime() - date2.getTime()) / DAY_MILLIS);
    }

    /** "今天", "昨天", or the date. */
    public static String relativeDayLabel(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // Both sides start at midnight, so days counts calendar days up to today. Future dates are
        // negative and fall through to the date label.
        int days = daysUntil(truncateToDay(day).getTime(), getTodayStart().getTime());
        if (days == 0) {
            return "今天";
        } else if (days == 1) {
            return "昨天";
        }
        return formatDateWithPattern(date, "MM月dd日");
    }
}
