/*
 * Loading dialog on a rounded, filled background with an image that runs a frame animation while
 * the dialog is showing. show starts the animation after the window appears, and dismiss stops it
 * after the window goes away.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class SyncLoadingDialog extends Dialog {

    ImageView loadingImage;
    public SyncLoadingDialog(@NonNull Context context) {
        super(context, R.style.dialog2);
        setContentView(R.layout.view_main_sync_dialog);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(AppUtils.dpToPx(context, 10));
        gradientDrawable.setColor(0xffff8080);
        findViewById(R.id.content).setBackgroundDrawable(gradientDrawable);
        loadingImage = (ImageView) findViewById(R.id.loading_img);
    }

    @Override
    public void show() {
        super.show();
        // The loading image's background must be an AnimationDrawable, or this cast and the one in
        // dismiss throw ClassCastException.
        AnimationDrawable background = (AnimationDrawable) loadingImage.getBackground();
        background.start();
    }
    @Override
    public void dismiss() {
        super.dismiss();
        ((AnimationDrawable) loadingImage.getBackground()).stop();
    }
}
