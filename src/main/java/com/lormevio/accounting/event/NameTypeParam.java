/*
 * Mutable pair of a name and an int code, with type constants 0 and 1. Its marker annotation is
 * kept only in source and lists no values.
 */
package com.lormevio.accounting.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NameTypeParam {

    public static final int TYPE_A = 0, TYPE_B = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface NameTypeDef {
    }

    public String name;
    public int code;

    public NameTypeParam(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
