/*
 * An EditText that attaches an EmojiInputWatcher bound to itself in every constructor, and offers
 * a scan that reports whether a string holds any UTF-16 code unit outside an allowed set.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FilterEmojiEditText extends EditText {
    Context context;
    String text;
    int state;
    int mode;
    boolean filtering;

    public FilterEmojiEditText(Context context) {
        super(context);
        this.context = context;
        addWatcher();
    }

    public FilterEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        addWatcher();
    }

    public FilterEmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        addWatcher();
    }

    private void addWatcher() {
        addTextChangedListener(new EmojiInputWatcher(this));
    }

    /**
     * Stops at the first rejected unit; an empty string yields false and a null one throws. For
     * "a😀", the unit 0xD83D is rejected.
     */
    public boolean hasUnsupportedChar(String str) {
        int len = str.length();

        boolean result = false;
        for (int i = 0; i < len; i++) {
            if (!isValidChar(str.charAt(i))) { //如果不是合法字符则标记为 true，并跳出
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Surrogate units 0xD800–0xDFFF fall outside every accepted range, so any character stored as
     * a surrogate pair is rejected.
     */
    private boolean isValidChar(char c) {
        return c == 0x00 ||
                c == 0x09 ||
                c == 0x0A ||
                c == 0x0D ||
                (c >= 0x20 && c <= 0xD7FF) ||
                (c >= 0xE000 && c <= 0xFFFD) ||
                (c >= 0x10000 && c <= 0x10FFFF);
    }

}
