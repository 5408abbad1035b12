/*
 * Mutable holder of an int mode, with default and custom mode constants 0 and 1.
 */
package com.lormevio.accounting.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 模式参数
 */

public class ModeParam {
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_CUSTOM = 1;

    /**
     * Source-only annotation for int mode parameters; it lists no allowed values, so it only
     * documents intent.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ModeDef {
    }

    public int mode;

    public ModeParam(@ModeDef int mode) {
        this.mode = mode;
    }
}
