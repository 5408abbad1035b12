/*
 * Immutable pair of a text string and an int type drawn from the none, text and number codes 0, 1
 * and 2.
 */
package com.lormevio.accounting.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TextTypeParam {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_NUMBER = 2;

    /**
     * Source-only marker on the type field and constructor argument; it lists no values, so it
     * does not restrict them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TextTypeDef {
    }

    public final String text;
    public final
    @TextTypeDef
    int type;

    public TextTypeParam(String text, @TextTypeDef int type) {
        this.text = text;
        this.type = type;

    }
}
