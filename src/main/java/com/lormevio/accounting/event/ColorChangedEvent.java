package com.lormevio.accounting.event;

/**
 * The picked color changed.
 */
public class ColorChangedEvent {
}
