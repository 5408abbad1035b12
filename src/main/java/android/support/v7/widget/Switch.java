package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's own switch in the support package: a SwitchCompat that can also be set without its
 * thumb animation.
 */
public class Switch extends SwitchCompat {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the state; with animate false the thumb jumps straight to its end position. */
    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked);
        if (!animate) {
            jumpDrawablesToCurrentState();
        }
    }
}
