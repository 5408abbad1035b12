/*
 * Adds a clear button to an AppCompat edit text. A configured drawable shows at the right end only
 * while the field is focused, enabled and non-empty, and a tap that starts and ends over it
 * empties the text. The view becomes its own text watcher and focus listener only when a clear
 * drawable was configured; otherwise it acts as a plain edit text.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;

public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener {

    private Drawable clearDrawable;
    private boolean focused;
    private boolean touchingClear = false;

    public ClearEditText(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClearEditText);
        float clearDrawableSize = ta.getDimension(R.styleable.ClearEditText_clearDrawableSize, 0);

        // Lollipop and later read the drawable straight from the attributes; older versions go
        // through its resource id and AppCompatResources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clearDrawable = ta.getDrawable(R.styleable.ClearEditText_clearDrawable);
        } else {
            int drawableId = ta.getResourceId(R.styleable.ClearEditText_clearDrawable, -1);
            if (drawableId != -1) {
                clearDrawable = AppCompatResources.getDrawable(context, drawableId);
            }
        }
        setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
        ta.recycle();
        if (clearDrawable == null)
            return;

        // A size of 0 (unset) falls back to the drawable's intrinsic height. The value is used for
        // both sides, so the button is square.
        clearDrawableSize = clearDrawableSize == 0 ? clearDrawable.getIntrinsicHeight() : clearDrawableSize;
        clearDrawable.setBounds(0, 0, (int) clearDrawableSize, (int) clearDrawableSize);
        setRightDrawableVisible(false);
        addTextChangedListener(this);
        // This takes the single focus-listener slot. A later setOnFocusChangeListener call from
        // outside would replace it and stop the button from toggling.
        setOnFocusChangeListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Index 2 is the right drawable, which is present only while the button shows. A press
            // counts as on the button when x falls in the right padding area, which includes the
            // drawable.
            if (getCompoundDrawables()[2] != null) {
                touchingClear = event.getX() >= (getWidth() - getTotalPaddingRight());
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP &&
                touchingClear && getCompoundDrawables()[2] != null) {
            // Both down and up must land on the button, so a press that slides off leaves the text
            // alone. The event still goes to super either way.
            if (event.getX() >= (getWidth() - getTotalPaddingRight())) {
                setText("");
            }

        }
        return super.onTouchEvent(event);
    }

    /**
     * 设置右边按钮显示/隐藏
     */
    private void setRightDrawableVisible(boolean visible) {
        // A disabled field never shows the button; the other three compound drawables are kept.
        Drawable clearDrawable = visible && isEnabled() ? this.clearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                clearDrawable, getCompoundDrawables()[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (focused) {
            setRightDrawableVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.focused = hasFocus;
        if (hasFocus) {
            setRightDrawableVisible(getText().length() > 0);
        } else {
            setRightDrawableVisible(false);
        }
    }
}
