/*
 * Mutable pair of an int code and a label; both fields stay publicly writable.
 */
package com.lormevio.accounting.event;

public class IdLabelParam {
    public int code;
    public String label;

    public IdLabelParam(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
