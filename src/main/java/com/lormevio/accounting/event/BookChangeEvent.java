package com.lormevio.accounting.event;

/**
 * The current account book changed.
 */
public class BookChangeEvent {
}
