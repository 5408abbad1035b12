/*
 * Mutable holder of one int index, writable after construction.
 */
package com.lormevio.accounting.event;

public class IndexParam {
    public int index;

    public IndexParam(int index) {
        this.index = index;
    }
}
