/*
 * Immutable int code with optional text. Constructing with the code alone sets text to null, so
 * readers must check it before use.
 */
package com.lormevio.accounting.event;

public class KeyTextParam {
    public final int code;
    public final String text;

    public KeyTextParam(int code) {
        this.code = code;
        text = null;
    }

    public KeyTextParam(int code, String text) {
        this.code = code;
        this.text = text;
    }
}
