/*
 * Immutable pair of a boolean flag and a text string, both fixed at construction.
 */
package com.lormevio.accounting.event;

public class FlagTextParam {
    public final boolean enabled;
    public final String text;

    public FlagTextParam(boolean enabled, String text) {
        this.enabled = enabled;
        this.text = text;
    }
}
