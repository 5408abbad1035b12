package com.lormevio.accounting.event;

/**
 * A skin was applied.
 */
public class SkinAppliedEvent {
}
