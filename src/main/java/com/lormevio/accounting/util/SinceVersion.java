package com.lormevio.accounting.util;

import java.lang.annotation.Documented;

/**
 * Marks the database version that added a table, column or constant.
 */
@Documented
public @interface SinceVersion {
    double value() default 0;

    double version() default 0;
}
