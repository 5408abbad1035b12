/*
 * Mutable pair of a name and an int code, with first and second type constants 0 and 1. Its
 * source-only marker annotation lists no values.
 */
package com.lormevio.accounting.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TitleTypeParam {

    public static final int TYPE_FIRST = 0, TYPE_SECOND = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TitleTypeDef {
    }

    public String name;
    public int code;

    public TitleTypeParam(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
