package com.lormevio.accounting.util;

import android.text.method.PasswordTransformationMethod;

/**
 * Shows a password as dots at once, without the platform's brief display of the last typed
 * character.
 */
public class HidePasswordTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(final CharSequence source, android.view.View view) {
        return new CharSequence() {
            @Override
            public int length() {
                return source.length();
            }

            @Override
            public char charAt(int index) {
                // Every position reads as a bullet whatever the source holds, so no typed
                // character is ever shown.
                return '\u2022';
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                // (?s) lets '.' match line breaks too. Every character becomes one bullet, so the
                // length stays the source's.
                return source.subSequence(start, end).toString().replaceAll("(?s).", "\u2022");
            }

            @Override
            public String toString() {
                return subSequence(0, length()).toString();
            }
        };
    }
}
