/*
 * Mutable pairing of an int type code with an optional expense project; the type constants are 1,
 * 3 and 4.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.ExpenseProject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ProjectParam {

    public static final int TYPE_ONE = 1, TYPE_THREE = 3, TYPE_FOUR = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProjectDef {
    }

    public ExpenseProject project;

    public int type;

    /**
     * The type-only constructor leaves project null, so readers must check it before use.
     */
    public ProjectParam(int type) {
        this.type = type;
    }

    public ProjectParam(int type, ExpenseProject project) {
        this.type = type;
        this.project = project;
    }
}
