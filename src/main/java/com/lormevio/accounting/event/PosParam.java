/*
 * Mutable int position; the -1 initializer is always overwritten by the only constructor.
 */
package com.lormevio.accounting.event;

public class PosParam {
    public int position = -1;

    public PosParam(int position) {
        this.position = position;
    }
}
