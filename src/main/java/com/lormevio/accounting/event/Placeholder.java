/*
 * Stateless placeholder type with only a no-argument constructor.
 */
package com.lormevio.accounting.event;

/**
 * 占位类
 */

public class Placeholder {

    public Placeholder() {
    }
}
