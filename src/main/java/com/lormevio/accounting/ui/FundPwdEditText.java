/*
 * Draws a centred row of square cells for a short code and shows a drawable in each cell that is
 * already filled. The view reads no keys: callers feed characters through inputChar and
 * deleteChar, which edit pwdText and redraw. The listener is told when the text reaches pwdLength
 * characters. Cell count, spacing, border, corner radius and dot come from styled attributes.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;

public class FundPwdEditText extends View {
    private int spacing;
    private int strokeWidth;
    private int cornerRadius;
    private int borderColor;
    private Drawable dotDrawable;
    private int drawablePadding;
    /**
     * Number of cells and the longest text accepted; the pwdLength attribute replaces this
     * default.
     */
    private int pwdLength = 4;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF boxRect = new RectF();
    private String pwdText = "";
    private OnPwdOkListener onPwdOkListener;

    public FundPwdEditText(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public FundPwdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FundPwdEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FundPwdEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        paint.setTextAlign(Paint.Align.CENTER);
        setFocusable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FundPwdEditText);
        spacing = a.getDimensionPixelSize(R.styleable.FundPwdEditText_pwdSpacing, 10);
        strokeWidth = a.getDimensionPixelOffset(R.styleable.FundPwdEditText_pwdStrokeWidth, 1);
        cornerRadius = a.getDimensionPixelOffset(R.styleable.FundPwdEditText_pwdCornerRadius, 0);
        borderColor = a.getColor(R.styleable.FundPwdEditText_pwdBorderColor, Color.BLACK);
        dotDrawable = a.getDrawable(R.styleable.FundPwdEditText_pwdDotDrawable);
        drawablePadding = a.getDimensionPixelSize(R.styleable.FundPwdEditText_pwdDrawablePadding, 10);
        pwdLength = a.getInt(R.styleable.FundPwdEditText_pwdLength, 4);
        a.recycle();
    }

    /**
     * Characters past pwdLength are ignored. The listener fires on the call that fills the last
     * cell; once a character is deleted, filling the last cell again fires it again.
     */
    public void inputChar(char c) {
        if (pwdText.length() < pwdLength) {
            pwdText += c;
            invalidate();
            if (pwdText.length() == pwdLength && onPwdOkListener != null) {
                onPwdOkListener.onPwdOk(pwdText);
            }
        }
    }

    /**
     * Does nothing on empty text; otherwise drops the last character.
     */
    public void deleteChar() {
        if (pwdText.length() > 0) {
            pwdText = pwdText.substring(0, pwdText.length() - 1);
            invalidate();
        }
    }

    public String getPwdText() {
        return pwdText;
    }

    public void setOnPwdOkListener(OnPwdOkListener onPwdOkListener) {
        this.onPwdOkListener = onPwdOkListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Each cell is a square as wide as the view is tall, and the row is centred. Example:
        // width 400, height 50, four cells, spacing 10: start = (400 - 200 - 30) / 2 = 85, so the
        // cells begin at 85, 145, 205 and 265. A row wider than the view makes start negative.
        int start = (width - pwdLength * height - spacing * (pwdLength - 1)) / 2;
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        for (int i = 0; i < pwdLength; i++) {
            int left = i * height + start + (i > 0 ? i * spacing : 0);
            // A stroke is centred on the rectangle edge, so top and bottom are inset by half its
            // width to keep the border inside the view.
            boxRect.set(left, strokeWidth / 2f, left + height, height - strokeWidth / 2f);
            canvas.drawRoundRect(boxRect, cornerRadius, cornerRadius, paint);
            if (pwdText.length() > i && dotDrawable != null) {
                // Without a dotDrawable attribute, filled cells show no dot.
                dotDrawable.setBounds((int) (boxRect.left + drawablePadding), (int) (boxRect.top + drawablePadding),
                        (int) (boxRect.right - drawablePadding), (int) (boxRect.bottom - drawablePadding));
                dotDrawable.draw(canvas);
            }
        }
    }

    /**
     * Receives the full text once every cell is filled.
     */
    public interface OnPwdOkListener {
        void onPwdOk(String pwdText);
    }
}
