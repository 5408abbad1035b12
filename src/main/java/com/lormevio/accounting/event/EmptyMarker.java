package com.lormevio.accounting.event;

/**
 * 空标记
 */
public class EmptyMarker {
}
