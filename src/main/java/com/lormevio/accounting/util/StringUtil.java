/*
 * String checks that treat null and whitespace-only text alike, plus a builder that marks every
 * keyword match in a text with a colour span, a size span, or both.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * This is the negation of isBlank, so " " also counts as empty here.
     */
    public static boolean isNotEmpty(String s) {
        return !isBlank(s);
    }

    public static boolean isAnyEmpty(String... s) {
        // A null or zero-length argument list counts as empty, so isNoneEmpty() with no arguments
        // is false; isAnyEmpty("a", " ") is true.
        if (s == null || s.length < 1) {
            return true;
        }

        for (String s1 : s) {
            if (StringUtil.isBlank(s1))
                return true;
        }
        return false;
    }

    public static boolean isNoneEmpty(String... s) {
        return !isAnyEmpty(s);
    }

    public static boolean isArrayEmpty(String[] arys) {
        return arys == null || arys.length == 0;
    }

    /**
     * @param highlightColor 高亮色，没有则传-1
     * @param textSize       尺寸，没有则传-1
     */
    public static SpannableStringBuilder buildHighlightText(Context context, String source, String keyword, @ColorRes int highlightColor, @DimenRes int textSize) {
        if (context == null || isBlank(source)) {
            return SpannableStringBuilder.valueOf("");
        }

        SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(source);
        if (isBlank(keyword)) {
            return ssb;
        }

        // The keyword is turned into a regex by Patterns.buildKeywordPattern; when that yields
        // null, the text is returned without spans.
        Pattern p = Patterns.buildKeywordPattern(keyword);
        if (null == p) {
            return ssb;
        }

        Matcher m = p.matcher(source);
        // Each match gets its own spans, placed at that match's start and end offsets in source.
        while (m.find()) {
            int st = m.start();
            int ed = m.end();
            if (highlightColor != -1) {
                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, highlightColor)),
                        st, ed, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (textSize != -1) {
                // getDimension resolves the dimension resource to pixels; EXCLUSIVE_INCLUSIVE lets
                // text inserted right after a match take the same size.
                ssb.setSpan(new AbsoluteSizeSpan((int) context.getResources().getDimension(textSize)),
                        st, ed, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        return ssb;
    }

    public static String defaultIfNull(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
