package com.lormevio.accounting.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps unsupported characters (emoji and other characters beyond 0xFFFF) out of a
 * FilterEmojiEditText: an edit that brings one in is undone.
 */
class EmojiInputWatcher implements TextWatcher {
    private final FilterEmojiEditText editText;

    EmojiInputWatcher(FilterEmojiEditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!editText.filtering) {
            editText.text = s.toString();
            editText.state = editText.getSelectionEnd();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Deletions (count 0) cannot bring in a character, and only the inserted range is checked.
        if (editText.filtering || count == 0) {
            return;
        }
        if (editText.hasUnsupportedChar(s.subSequence(start, start + count).toString())) {
            // setText fires this watcher again; the flag keeps that nested pass from saving or
            // checking anything.
            editText.filtering = true;
            editText.setText(editText.text);
            // The saved cursor is clamped to the restored text's length.
            editText.setSelection(Math.min(editText.state, editText.length()));
            editText.filtering = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
