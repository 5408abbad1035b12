/*
 * Static helpers shared across the app, with no state of their own apart from the phone pattern.
 * Many methods are thin aliases that forward to one implementation (the money formats, colour
 * getters, keyboard and preference calls), so changing the target changes every alias with it.
 * Colour and drawable lookups try the current skin first and fall back to the app resource with
 * the same entry name. Jump uris round-trip: buildJumpUri writes a class name and string params,
 * and parseJumpIntent turns them back into an Intent for an Activity subclass.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.g.a.SkinManager;
import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helpers used all over the app: money formatting, sizes, colours and skin lookups, network state,
 * keyboard, files, preferences, notifications and the in-app jump URIs
 * (jz://com.jz.rj/&lt;canonical class name&gt;?params).
 */
public class AppUtils {
    /**
     * Scheme and authority that parseJumpIntent requires before it looks at the path.
     */
    public static final String JUMP_SCHEME = "jz";
    public static final String JUMP_HOST = "com.jz.rj";

    /**
     * Matches exactly eleven digits starting with 1: "13800001111" passes, while anything with a
     * "+" or a country prefix fails.
     */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    // ---------------------------------------------------------------- money and numbers

    /** Two decimals; with the thousands-separator setting on, groups of three are separated. */
    public static String formatMoneyWithSeparator(double money) {
        // Reads the setting on every call, so a change applies to the very next format.
        // DecimalFormat rounds half-even by default: 0.125 becomes "0.12", and with the separator
        // on, 1234567.8 becomes "1,234,567.80".
        boolean separator = PrefUtils.getBoolean(com.lormevio.accounting.jz.JZApp.getAppContext(),
                AppConstants.THOUSANDS_SEPARATOR_KEY, false);
        return new DecimalFormat(separator ? "#,##0.00" : "0.00").format(money);
    }

    /** The money with separator, "+" before a positive value when withPlus, "-" before a negative one unless abs. */
    public static String formatMoneyWithSeparatorAndSign(double money, boolean withPlus, boolean abs) {
        // Formats the absolute value and adds the sign itself. For example, -1234.5 with the
        // separator on gives "-1,234.50", and "1,234.50" when abs is set; zero never gets a sign.
        String text = formatMoneyWithSeparator(Math.abs(money));
        if (money < 0 && !abs) {
            return "-" + text;
        }
        return money > 0 && withPlus ? "+" + text : text;
    }

    /**
     * Gives the same result as formatMoneyWithSeparatorAndSign, as does formatSignedMoney below.
     */
    public static String formatMoneyWithSign(double money, boolean withPlus, boolean abs) {
        return formatMoneyWithSeparatorAndSign(money, withPlus, abs);
    }

    public static String formatSignedMoney(double money, boolean withPlus, boolean abs) {
        return formatMoneyWithSeparatorAndSign(money, withPlus, abs);
    }

    /** Two decimals, no separator. */
    public static String formatMoney(double money) {
        // Ignores the separator setting, so the text parses back with Double.valueOf, as the
        // refund screen's prefilled amount needs.
        return new DecimalFormat("0.00").format(money);
    }

    public static String formatMoney(double money, boolean withPlus, boolean abs) {
        // Uses the same sign rules as the separator version: 5 with withPlus gives "+5.00", and -5
        // with abs gives "5.00".
        String text = formatMoney(Math.abs(money));
        if (money < 0 && !abs) {
            return "-" + text;
        }
        return money > 0 && withPlus ? "+" + text : text;
    }

    public static String formatTwoDecimals(double value) {
        return formatMoney(value);
    }

    public static double roundHalfUp(int scale, double value) {
        // Going through Double.toString rounds the decimal as it prints, not the binary value
        // behind it: 2.675 becomes 2.68 here, whereas new BigDecimal(2.675) holds 2.67499… and
        // would give 2.67.
        return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundHalfUpTo2(double value) {
        return roundHalfUp(2, value);
    }

    public static double roundDownTo2(double value) {
        // Cuts toward zero: 1.239 becomes 1.23, and -1.239 becomes -1.23.
        return new BigDecimal(Double.toString(value)).setScale(2, RoundingMode.DOWN).doubleValue();
    }

    /** "1.23M" style size with the given decimal pattern. */
    public static String formatFileSize(long size, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        // The steps are powers of 1024: 1023 gives "1023B", and 1536 with pattern "0.0" gives
        // "1.5K"; from 1024³ on, the unit is "G".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024d) + "K";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024d * 1024)) + "M";
        }
        return format.format(size / (1024d * 1024 * 1024)) + "G";
    }

    /** Keeps at most `decimals` digits after the point in the edited text. */
    public static void limitDecimalInput(EditText editText, CharSequence text, int decimals) {
        String s = text.toString();
        int point = s.indexOf('.');
        // Cuts surplus decimals: "12.345" with 2 decimals gives point 2 and 3 > 2 digits after it,
        // so the text becomes "12.34". Because this branch comes first, ".123" becomes ".12" and
        // is not given a leading zero. When called from a TextWatcher, setText fires it again, and
        // that second pass changes nothing because the text now fits.
        if (point >= 0 && s.length() - point - 1 > decimals) {
            s = s.substring(0, point + decimals + 1);
            editText.setText(s);
            editText.setSelection(s.length());
        } else if (s.startsWith(".")) {
            s = "0" + s;
            editText.setText(s);
            editText.setSelection(s.length());
        }
    }

    public static void addDecimalInputFilter(EditText editText) {
        // setFilters replaces every filter already on the edit, such as a length limit.
        editText.setFilters(new InputFilter[]{new DecimalInputFilter()});
    }

    public static void setupMoneyEdit(EditText editText) {
        // Opens a numeric keyboard with a decimal point; the filter then limits what can be typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addDecimalInputFilter(editText);
    }

    // ---------------------------------------------------------------- text

    /** Formats `format` with the args, each arg shown in the highlight colour. */
    public static CharSequence createHighlightedText(Context context, String format, Object... args) {
        int color = getThemeColor(context, R.color.skin_color_text_blue);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int argIndex = 0;
        int start = 0;
        int pos;
        // Each "%s" takes the next argument, coloured; a "%s" with no argument left is removed
        // without a replacement. For example, "Paid %s of %s" with the single argument 5 gives
        // "Paid 5 of " with only the 5 coloured.
        while ((pos = format.indexOf("%s", start)) >= 0) {
            sb.append(format, start, pos);
            if (argIndex < args.length) {
                String arg = String.valueOf(args[argIndex++]);
                int spanStart = sb.length();
                sb.append(arg);
                sb.setSpan(new ForegroundColorSpan(color), spanStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = pos + 2;
        }
        // Appends the text after the last placeholder, or the whole format when there is none.
        sb.append(format.substring(start));
        return sb;
    }

    public static CharSequence createHighlightedArgs(Context context, String format, Object... args) {
        return createHighlightedText(context, format, args);
    }

    public static boolean isPhoneNumber(String text) {
        // null is never a phone number.
        return text != null && PHONE.matcher(text).matches();
    }

    /** 138****1234 */
    public static String maskPhone(String phone) {
        // Shorter input comes back unchanged; for longer input everything from index 7 is kept
        // after the mask.
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static boolean isValidXmlChar(char c) {
        // These are the XML 1.0 characters that fit in one UTF-16 unit. Surrogate halves
        // (0xD800–0xDFFF) fail, so filterValidChars removes characters outside the basic plane,
        // such as emoji, completely.
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
    }

    public static String filterValidChars(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isValidXmlChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static int countCodePoints(CharSequence text) {
        // A surrogate pair counts once: one emoji followed by one letter counts as 2, although the
        // length is 3.
        return Character.codePointCount(text, 0, text.length());
    }

    /** Shows a toast once the text passes 20 characters and cuts it there. */
    public static void addMaxLengthWatcher(final Context context, final EditText editText) {
        final int max = 20;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts and cuts by code points so a surrogate pair is never split. The delete
                // fires afterTextChanged again, which then finds exactly 20 and stops.
                if (countCodePoints(s) > max) {
                    Toast.makeText(context, "最多输入" + max + "个字", Toast.LENGTH_SHORT).show();
                    s.delete(Character.offsetByCodePoints(s, 0, max), s.length());
                }
            }
        });
    }

    public static String md5(String text, boolean upperCase) {
        try {
            // Hashes the UTF-8 bytes of the text, giving 32 hex digits in the requested case; a
            // null text throws.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -16 becomes 240 and
                // prints as "f0".
                sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are required on every Java platform, so this wraps a checked exception
            // that is not expected to occur.
            throw new IllegalStateException(e);
        }
    }

    public static String digest(String text, boolean upperCase) {
        return md5(text, upperCase);
    }

    // ---------------------------------------------------------------- sizes and screen

    public static int dpToPx(Context context, float dp) {
        // The cast truncates: 1.5dp at density 3 is 4.5px, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int pxToDp(Context context, float px) {
        // Adding 0.5 before the cast rounds the result: 47px at density 3 is 15.67, plus 0.5 gives
        // 16.17, which becomes 16.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        return StatusBarUtil.getStatusBarHeight(context);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks the framework's own dimen up by name and returns 0 when the resource does not
        // exist.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The space the navigation bar takes at the bottom of the screen. */
    public static int getBottomOffset(Context context) {
        return getNavigationBarHeight(context);
    }

    public static String getScreenResolution() {
        // Resources.getSystem needs no context; width and height follow the current orientation,
        // for example "1080*1920".
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /** Wraps a view (taken out of its layout) in a LinearLayout, so it can be hidden inside a ListView header/footer. */
    public static View wrapInListLayout(View view) {
        // A view can have only one parent, and addView below throws if it still has one.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        LinearLayout layout = new LinearLayout(view.getContext());
        layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    // ---------------------------------------------------------------- colours, drawables, skin

    /** The colour under the resource's name in the current skin, else the app's own. */
    public static int getThemeColor(Context context, int colorRes) {
        // Both lookups go by entry name, for example skin_color_text_blue; a skin colour of -1
        // means the skin does not define it.
        String name = context.getResources().getResourceEntryName(colorRes);
        int color = SkinManager.getInstance().getResources().getColor(name);
        return color != -1 ? color : ContextCompat.getColor(context, colorRes);
    }

    public static int getSkinColor(Context context, int colorRes) {
        return getThemeColor(context, colorRes);
    }

    public static int getColor(Context context, int colorRes) {
        return getThemeColor(context, colorRes);
    }

    /** The drawable under the resource's name in the current skin, else the app's own. */
    public static Drawable getThemeDrawable(Context context, int drawableRes) {
        String name = context.getResources().getResourceEntryName(drawableRes);
        Drawable drawable = SkinManager.getInstance().getResources().getDrawable(name);
        return drawable != null ? drawable : ContextCompat.getDrawable(context, drawableRes);
    }

    public static Drawable getDrawableByName(Context context, String name) {
        // getIdentifier returns 0 when the app has no drawable by that name.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? ContextCompat.getDrawable(context, id) : null;
    }

    /** The named drawable tinted with the colour; null when not a resource icon or not found. */
    public static Drawable getTintedDrawable(Context context, String name, boolean resourceIcon, int color) {
        if (!resourceIcon) {
            return null;
        }
        Drawable drawable = getDrawableByName(context, name);
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not reach other users of the
        // same resource.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static int parseColor(String color) {
        try {
            // Any runtime failure, whether from "", null or an unknown name, gives black.
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.BLACK;
        }
    }

    /** "#a,#b" to two colours; a single colour is used for both ends. */
    public static int[] parseGradientColors(String colors) {
        // For example, "#ff0000,#0000ff" gives red to blue, and parts after the second are
        // ignored. An empty string splits into one empty part, which fails to parse and gives
        // black at both ends.
        String[] parts = colors == null ? new String[0] : colors.split(",");
        if (parts.length == 0) {
            return new int[]{Color.BLACK, Color.BLACK};
        }
        int start = parseColor(parts[0].trim());
        int end = parts.length > 1 ? parseColor(parts[1].trim()) : start;
        return new int[]{start, end};
    }

    public static String toHexColor(int color) {
        // Drops the alpha: 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /** from at ratio 0, to at ratio 1. */
    public static int blendColors(int from, int to, float ratio) {
        // Each channel is a linear mix that is then truncated: from black to white at ratio 0.25,
        // red is 0·0.75 + 255·0.25 = 63.75, which becomes 63.
        float inverse = 1 - ratio;
        int a = (int) (Color.alpha(from) * inverse + Color.alpha(to) * ratio);
        int r = (int) (Color.red(from) * inverse + Color.red(to) * ratio);
        int g = (int) (Color.green(from) * inverse + Color.green(to) * ratio);
        int b = (int) (Color.blue(from) * inverse + Color.blue(to) * ratio);
        return Color.argb(a, r, g, b);
    }

    public static boolean isDarkBitmap(Bitmap bitmap) {
        long sum = 0;
        int count = 0;
        // Samples a grid of about 20 by 20 points and not every pixel; a step of at least 1 keeps
        // images narrower than 20 pixels working.
        int stepX = Math.max(1, bitmap.getWidth() / 20);
        int stepY = Math.max(1, bitmap.getHeight() / 20);
        for (int x = 0; x < bitmap.getWidth(); x += stepX) {
            for (int y = 0; y < bitmap.getHeight(); y += stepY) {
                int c = bitmap.getPixel(x, y);
                // A weighted brightness from 0 to 255, with green weighted most. The bitmap counts
                // as dark when the average is below 128.
                sum += (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                count++;
            }
        }
        return count > 0 && sum / count < 128;
    }

    public static GradientDrawable createRoundedDrawable(Context context, int colorRes, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getThemeColor(context, colorRes));
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    public static Drawable getRoundRectDrawable(Context context, int colorRes, float radiusDp) {
        return createRoundedDrawable(context, colorRes, radiusDp);
    }

    public static GradientDrawable createStrokeDrawable(Context context, int colorRes, float radiusDp, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        // The stroke is at least 1px, so a thin stroke still shows at low density: 0.3dp at
        // density 1.5 truncates to 0 and becomes 1.
        drawable.setStroke(Math.max(1, dpToPx(context, strokeDp)), getThemeColor(context, colorRes));
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    /** Rounds only the left corners (side 16) or only the right corners (side 17). */
    public static GradientDrawable createCornerDrawable(Context context, int colorRes, float radiusDp, int side) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getThemeColor(context, colorRes));
        drawable.setCornerRadii(cornerRadii(dpToPx(context, radiusDp), side));
        return drawable;
    }

    public static GradientDrawable createStrokeCornerDrawable(Context context, int colorRes, float radiusDp,
                                                              float strokeDp, int side) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(Math.max(1, dpToPx(context, strokeDp)), getThemeColor(context, colorRes));
        drawable.setCornerRadii(cornerRadii(dpToPx(context, radiusDp), side));
        return drawable;
    }

    /**
     * Corner pairs follow GradientDrawable's order: top-left, top-right, bottom-right,
     * bottom-left, each as x and y radius. Any side other than 16 or 17 rounds all four corners.
     */
    private static float[] cornerRadii(float r, int side) {
        if (side == 16) {
            return new float[]{r, r, 0, 0, 0, 0, r, r};
        } else if (side == 17) {
            return new float[]{0, 0, r, r, r, r, 0, 0};
        }
        return new float[]{r, r, r, r, r, r, r, r};
    }

    public static Uri getResourceUri(Context context, int resId) {
        Resources res = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + res.getResourcePackageName(resId)
                + "/" + res.getResourceTypeName(resId) + "/" + res.getResourceEntryName(resId));
    }

    public static Uri getDrawableUri(Context context, int resId) {
        return getResourceUri(context, resId);
    }

    // ---------------------------------------------------------------- network and urls

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated the same as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only an active Wi-Fi connection counts; mobile data returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** A server path made absolute against the server domain; full urls stay. */
    public static String toFullUrl(String url) {
        // null and empty strings come back unchanged, as do full http and https urls.
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String domain = AppConstants.getDomain();
        // Adds exactly one slash: "img/a.png" and "/img/a.png" both give domain + "/img/a.png".
        return url.startsWith("/") ? domain + url : domain + "/" + url;
    }

    /** Compares dotted version names part by part as numbers ("3.10.0" is after "3.9.1"). */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Non-digits are stripped from each part, so "2-beta" counts as 2, and a missing part
            // counts as 0. That makes "2.0" and "2.0.0" compare equal.
            String da = i < pa.length ? pa[i].replaceAll("\\D", "") : "";
            String db = i < pb.length ? pb[i].replaceAll("\\D", "") : "";
            long va = da.isEmpty() ? 0 : Long.parseLong(da);
            long vb = db.isEmpty() ? 0 : Long.parseLong(db);
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    /** Like toFullUrl, over plain http. */
    public static String toHttpUrl(String url) {
        String full = toFullUrl(url);
        return full != null && full.startsWith("https://") ? "http://" + full.substring(8) : full;
    }

    public static String toImageUrl(String url) {
        return toFullUrl(url);
    }

    public static boolean isTelUri(String url) {
        return url != null && url.startsWith("tel:");
    }

    /** Opens the in-app web page with a title. */
    public static void openWebPage(Context context, String title, String url) {
        Intent intent = new Intent(context, com.lormevio.accounting.jz.WebActivity.class);
        intent.putExtra(com.lormevio.accounting.jz.WebActivity.EXTRA_TITLE, title);
        intent.putExtra(com.lormevio.accounting.jz.WebActivity.EXTRA_URL, url);
        context.startActivity(intent);
    }

    /** Opens the url in an outside browser; false when there is none. */
    public static boolean openBrowser(Context context, String url) {
        try {
            // Only a missing handler is caught and turned into false; any other exception from
            // startActivity propagates.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void dialPhone(Context context, String telUri) {
        // A bare number gets the prefix added: "123" becomes "tel:123".
        openBrowser(context, telUri.startsWith("tel:") ? telUri : "tel:" + telUri);
    }

    /** Opens QQ on the group's join page; tells the user when QQ is missing. */
    public static boolean joinQqGroup(Context context, String key) {
        // A null key appends nothing to the uri.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                        + (key == null ? "" : key)));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未安装手机QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    // ---------------------------------------------------------------- jump uris

    /** jz://com.jz.rj/&lt;canonical class&gt;?params */
    public static Uri buildJumpUri(Class<?> target, Map<String, String> params) {
        // The path is the class's canonical name; appendQueryParameter encodes each key and value.
        Uri.Builder builder = new Uri.Builder().scheme(JUMP_SCHEME).authority(JUMP_HOST)
                .path("/" + target.getCanonicalName());
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /** The intent a jump uri names, with its params as string extras; null for any other uri. */
    public static Intent parseJumpIntent(Context context, Uri uri) {
        // Only the scheme and host are checked; any other uri gives null.
        if (uri == null || !JUMP_SCHEME.equals(uri.getScheme()) || !JUMP_HOST.equals(uri.getHost())) {
            return null;
        }
        String path = uri.getPath();
        // A path of "/" or shorter names no class.
        if (TextUtils.isEmpty(path) || path.length() < 2) {
            return null;
        }
        Class<?> target;
        try {
            // Drops the leading slash to get back the class name that buildJumpUri wrote.
            target = Class.forName(path.substring(1));
        } catch (ClassNotFoundException e) {
            return null;
        }
        // Only an Activity subclass becomes a target; any other class found by that name gives
        // null.
        if (!Activity.class.isAssignableFrom(target)) {
            return null;
        }
        Intent intent = new Intent(context, target);
        // Every param becomes a String extra, so a target that reads the value with getIntExtra
        // gets its default instead.
        for (String name : uri.getQueryParameterNames()) {
            intent.putExtra(name, uri.getQueryParameter(name));
        }
        return intent;
    }

    // ---------------------------------------------------------------- keyboard

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftInput(View view) {
        hideKeyboard(view);
    }

    public static void hideSoftInput(Context context, View view) {
        hideKeyboard(view);
    }

    public static void showSoftInput(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showSoftInput(Context context, EditText editText) {
        showSoftInput(editText);
    }

    /** Shows the keyboard once the edit is laid out. */
    public static void showKeyboardDelayed(final EditText editText) {
        // Waits 200 ms so the edit can take focus and attach before the keyboard is requested.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInput(editText);
            }
        }, 200);
    }

    // ---------------------------------------------------------------- files and streams

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    /**
     * Reads the stream to its end but does not close it; the caller keeps ownership.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            // FileOutputStream creates or truncates the target, so a failure during the copy can
            // leave a partial file behind.
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            new Logger2().d("copy file failed->" + from, e);
            return false;
        } finally {
            // Both streams are closed whatever happened, each guarded against null and close
            // errors.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getString(R.string.provider_authority), apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an activity start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- preferences

    public static void putPreference(Context context, String key, String value) {
        PrefUtils.putString(context, key, value);
    }

    public static void setPreferenceString(Context context, String key, String value) {
        PrefUtils.putString(context, key, value);
    }

    public static String getPreferenceString(Context context, String key) {
        return PrefUtils.getString(context, key);
    }

    public static String getPreference(Context context, String key) {
        return PrefUtils.getString(context, key);
    }

    /** Downloads run on their own unless "sync on all networks" is set to "false". */
    public static boolean isAutoDownloadEnabled(Context context) {
        // An unset key or any value other than "false" counts as enabled.
        return !"false".equals(PrefUtils.getString(context, AppConstants.SYNC_ALL_NET_KEY));
    }

    // ---------------------------------------------------------------- device, install, source

    public static long getInstallTimeElapsed(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Milliseconds since the first install; 0 when the package lookup fails.
            return System.currentTimeMillis() - info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never returns null; a missing id becomes "".
        return id == null ? "" : id;
    }

    public static String getImei(Context context) {
        return getDeviceId(context);
    }

    public static boolean isXiaomiDevice(Context context) {
        // Compares the manufacturer case-insensitively; the context is not used.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Shares as a bitmap on ROMs whose share targets take no file uri. */
    public static boolean shouldShareBitmap(Context context) {
        return isXiaomiDevice(context);
    }

    public static SourceInfo getSourceInfo(Context context) {
        // The channel fills both the channel and the source, and the id is always 0, so
        // getSourceString always returns "0".
        return new SourceInfo(AppConfig.CHANNEL, AppConfig.CHANNEL, 0);
    }

    public static String getSource(Context context) {
        return getSourceInfo(context).getSource();
    }

    /** The numeric source id, as the user row and the request headers carry it. */
    public static String getSourceString(Context context) {
        return String.valueOf(getSourceInfo(context).getSourceId());
    }

    public static String getChannel(Context context) {
        return getSourceInfo(context).getChannel();
    }

    /** Where the app was installed from: channel, source name and id. */
    public static class SourceInfo {
        private final String channel;
        private final String source;
        private final int sourceId;

        public SourceInfo(String channel, String source, int sourceId) {
            this.channel = channel;
            this.source = source;
            this.sourceId = sourceId;
        }

        public String getChannel() {
            return channel;
        }

        public String getSource() {
            return source;
        }

        public int getSourceId() {
            return sourceId;
        }
    }

    // ---------------------------------------------------------------- notifications

    public static Notification buildNotification(Context context, PendingIntent intent, String title, String content) {
        // Posts on channel id "jz"; on Android 8 and later a channel with this id must be
        // registered for the notification to show. Tapping fires the intent and dismisses the
        // notification.
        return new NotificationCompat.Builder(context, "jz")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
    }
}
