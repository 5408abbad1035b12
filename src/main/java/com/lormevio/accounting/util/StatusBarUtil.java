/*
 * Status bar helpers: reading its height, deciding whether a transparent status bar may be used,
 * making it transparent, and switching its icons between light and dark. Dark icons are set
 * through the platform flag on API 23 and up, and through two vendor-specific reflective routines.
 * Each routine stores in preferences whether it worked, so after one failure later calls return
 * false without trying reflection again.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lormevio.accounting.jz.JZApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {

    // 0 -> unknown   1 -> true   -1 -> false
    private static int transStatusState = 0;

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the framework's own status_bar_height dimension by name; if it is not found the
        // id is 0 and the result stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean isTransStatusAvailable(Context context) {
        // Only the three definite outcomes are cached; the preference path leaves the state at 0,
        // so that preference is read again on every call.
        if (transStatusState != 0) {
            return transStatusState == 1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            transStatusState = 1;
            return true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            transStatusState = -1;
            return false;
        } else if (isXiaomiDevice() || isFlymeDevice()) {
            transStatusState = 1;
            return true;
        } else {
            //other devices unknown, determine by PrefUtils, default not use trans status
            return "true".equals(PrefUtils.getString(context, "SP_FORCE_USE_TRANS_STATUS1"));
        }
    }

    /**
     * Clears the cached answer so the next isTransStatusAvailable call decides again.
     */
    public static void resetTransState() {
        transStatusState = 0;
    }

    public static boolean isXiaomiDevice() {
        return !TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.toLowerCase().contains("xiaomi");
    }

    public static boolean isFlymeDevice() {
        // An empty default means that both non-matching devices and failed lookups return false.
        return getSystemProperty("ro.build.showTheme.id", "").toLowerCase().contains("flyme");
    }

    private static String getSystemProperty(String key, String defaultValue) {
        try {
            // SystemProperties is not public API, so it is reached by reflection; the Class object
            // passed as receiver is ignored for a static method.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            return (String) clz.getMethod("get", String.class, String.class).invoke(clz, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * change dark icons of status bar
     *
     * @param window    window
     * @param darkMode if true, will change the icons like dark
     * @return has dark mode or not
     */
    public static boolean setStatusBarDarkMode(Window window, boolean darkMode) {
        // Runs first and unconditionally, so on API 23 and up the platform flag is set even when a
        // vendor routine also succeeds.
        boolean dark23 = setLightStatusBarM(window, darkMode);
        // the Meizu way is only tried when the Xiaomi way did not work
        boolean darkVendor = setXiaomiDarkMode(window, darkMode) || setMeizuDarkMode(window, darkMode);

        return dark23 || darkVendor;
    }

    /**
     * Only for {@code Build.VERSION.SDK_INT >= 23}
     *
     * @param window    window
     * @param darkMode if true, will change the icons like dark
     * @return has dark mode or not
     */
    private static boolean setLightStatusBarM(Window window, boolean darkMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            if (darkMode) {
                // OR and AND-NOT change only the light-status-bar bit and keep the decor view's
                // other visibility flags.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            return true;
        } else {
            return false;
        }
    }

    public static void setTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colour 0 is fully transparent, and the two layout flags let content draw under the
            // status bar; setSystemUiVisibility here replaces any flags already set on the decor
            // view.
            activity.getWindow().setStatusBarColor(0);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and 20 only the translucent window flag is available for this.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * change light or dark mode of FlyMe status bar
     */
    private static boolean setMeizuDarkMode(Window window, boolean darkMode) {
        if (null == window) {
            return false;
        }

        // The stored value gates the attempt: null means untested, "1" means it worked before, and
        // anything else returns false at once.
        String isMeizu = PrefUtils.getStringOrDefault(JZApp.getAppContext(), "isMeizu", null);
        if (isMeizu != null && !"1".equals(isMeizu)) {
            return false;
        }

        try {
            WindowManager.LayoutParams params = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // The flag bit is a static field read with a null receiver, while the flags live on
            // this LayoutParams instance, which must be set back on the window to take effect.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(params);
            meizuFlags.setInt(params, darkMode? value | bit : ~bit & value);
            window.setAttributes(params);

            if (isMeizu == null) {
                try {
                    PrefUtils.putString(JZApp.getAppContext(), "isMeizu", "1");
                } catch (Exception ignored) {
                    PrefUtils.putString(JZApp.getAppContext(), "isMeizu", "0");
                }
            }
            return true;
        } catch (Exception e) {
            // Any reflection failure, such as a missing field, stores "0", so later calls return
            // false without retrying.
            PrefUtils.putString(JZApp.getAppContext(), "isMeizu", "0");
            return false;
        }
    }

    /**
     * change light or dark mode of MIUI status bar
     */
    private static boolean setXiaomiDarkMode(Window window, boolean darkMode) {
        if (null == window) {
            return false;
        }

        String isXiaomi = PrefUtils.getStringOrDefault(JZApp.getAppContext(), "isXiaomi", null);
        if (isXiaomi != null && !"1".equals(isXiaomi)) {
            return false;
        }

        try {
            Class clazz = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The flag is passed as both arguments to turn dark icons on, and 0 with the flag to
            // turn them off.
            int darkModeFlag = field.getInt(clazz);
            Method method = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            if (darkMode) {
                method.invoke(window, darkModeFlag, darkModeFlag);
            } else {
                method.invoke(window, 0, darkModeFlag);
            }

            if (isXiaomi == null) {
                try {
                    PrefUtils.putString(JZApp.getAppContext(), "isXiaomi", "1");
                } catch (Exception ignored) {
                    PrefUtils.putString(JZApp.getAppContext(), "isXiaomi", "0");
                }
            }
            return true;
        } catch (Exception e) {
            PrefUtils.putString(JZApp.getAppContext(), "isXiaomi", "0");
            return false;
        }
    }

}
