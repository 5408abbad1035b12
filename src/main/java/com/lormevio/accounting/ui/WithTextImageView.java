/*
 * Stacks an image and a text label so both fill the whole bounds, with the text drawn over the
 * image. init creates both children and adds the image before the text, so the text is on top. It
 * also presets white "GIF" text. Callers load content through getIv and change the label with
 * setText and setTvVisibility.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class WithTextImageView extends ViewGroup {

    private ImageView imageView;
    private TextView textView;
    private int margin;
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return createWrapLayoutParams();
    }

    public WithTextImageView(Context context) {
        super(context);
        init(context);
    }

    public WithTextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WithTextImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // A newly built view has no layout params here, so wrap-content margin params are set as a
        // default.
        if(getLayoutParams() == null){
            setLayoutParams(createWrapLayoutParams());
        }
        margin = AppUtils.dpToPx(context, 4);

        imageView = new ImageView(context);
        imageView.setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        textView = new TextView(context);
        textView.setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Insets the text 4dp from the left, right and bottom edges, with no top padding.
        textView.setPadding(margin, 0, margin, margin);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Elevation exists only from API 21. It raises the label above the image and gives it
            // a shadow.
            textView.setElevation(AppUtils.dpToPx(context, 8));
        }

        setText("GIF", ContextCompat.getColor(context, R.color.white));
        addView(imageView);
        addView(textView);
    }

    public ImageView getIv() {
        return imageView;
    }

    public void setText(String text, int textColor) {
        textView.setText(text);
        textView.setTextColor(textColor);
        // The size is reset to 8dp on every call, whatever the caller passes.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
    }

    public void setTvVisibility(int visibility){
        textView.setVisibility(visibility);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this group's own coordinates, so only width and height are
        // needed. Both children get the full area, and their own layout params are not used.
        int w = r - l;
        int h = b - t;
        imageView.layout(0, 0, w, h);
        textView.layout(0, 0, w, h);
    }

    protected MarginLayoutParams createWrapLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

}
