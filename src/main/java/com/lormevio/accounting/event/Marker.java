/*
 * Stateless marker type with only a no-argument constructor and no fields.
 */
package com.lormevio.accounting.event;

/**
 * 标记类
 */

public class Marker {

    public Marker() {
    }
}
