/*
 * Immutable carrier of a single boolean flag set at construction.
 */
package com.lormevio.accounting.event;

public class FlagParam {
    public final boolean enabled;

    public FlagParam(boolean enabled) {
        this.enabled = enabled;
    }
}
