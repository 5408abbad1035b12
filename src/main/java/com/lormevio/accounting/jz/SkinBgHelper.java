package com.lormevio.accounting.jz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;

import com.lormevio.accounting.util.PrefUtils;
import com.g.a.SkinManager;

import java.io.InputStream;

/**
 * The custom background of the main screen (MainActivity's picker, adapter.CustomBgAdapter). The
 * custom background has no skin package of its own: it is the app's own theme with the picture
 * saved under SP_CUSTOM_BG_URI, which MainActivity and LockPwdActivity draw when no skin supplies a
 * background. The light/dark text variants of the original were separate skin packages that are
 * not part of the sources, so the text mode argument is not applied.
 */
public class SkinBgHelper {

    private final BaseActivity activity;

    public SkinBgHelper(BaseActivity activity) {
        this.activity = activity;
    }

    /** android.resource://package/type/name for a bundled picture. */
    public static Uri resourceToUri(Context context, @DrawableRes int resId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/"
                + context.getResources().getResourceTypeName(resId) + "/"
                + context.getResources().getResourceEntryName(resId));
    }

    /** The picture at uri, or null when it can't be read. */
    public static Drawable loadDrawable(Context context, Uri uri) {
        // The stream is closed by try-with-resources. Any failure, such as a missing file or a
        // revoked URI permission, ends in null instead of an exception.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the skin in use is the custom-background one, i.e. no skin package is loaded. */
    public static boolean isSkinPackageName(String skinPackage) {
        // True only for a null or empty name. Any non-empty package name counts as a loaded skin.
        return TextUtils.isEmpty(skinPackage);
    }

    /** Goes back to the app's own theme, keeping the saved custom picture. */
    public static void applyDefaultSkin(Context context, String skinPackage) {
        // An empty name means the app's own theme is already showing, so there is nothing to
        // restore.
        if (!isSkinPackageName(skinPackage)) {
            SkinManager.getInstance().restoreDefaultTheme();
        }
    }

    /**
     * Saves uri (when given) as the custom background and shows it: a loaded skin is dropped, which
     * re-applies every screen; otherwise the host screen re-applies its skin at once.
     */
    public void changeBackground(Uri uri, int textMode) {
        // A null uri keeps the picture saved earlier and only shows it again.
        if (uri != null) {
            PrefUtils.putString(activity, "SP_CUSTOM_BG_URI", uri.toString());
        }
        // Restoring the default theme re-applies every screen. Without a loaded skin nothing else
        // would redraw, so the host screen applies its skin itself.
        if (SkinManager.getInstance().isSkinApplied()) {
            SkinManager.getInstance().restoreDefaultTheme();
        } else {
            activity.applySkinChange(true);
        }
    }
}
