/*
 * Immutable int code with optional text; the one-argument constructor leaves text null, so readers
 * must handle null.
 */
package com.lormevio.accounting.event;

public class IdParam {
    public final int code;
    public final String text;

    public IdParam(int code) {
        this.code = code;
        this.text = null;
    }

    public IdParam(int code, String text) {
        this.code = code;
        this.text = text;
    }
}
