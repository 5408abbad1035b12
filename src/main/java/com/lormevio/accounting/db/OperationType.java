package com.lormevio.accounting.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int holding a row's sync operation: DBHelper.TYPE_ADD, TYPE_MODIFY or TYPE_DELETE.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface OperationType {
}
