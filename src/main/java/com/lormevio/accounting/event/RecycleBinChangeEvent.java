package com.lormevio.accounting.event;

/**
 * Items of the recycle bin were restored or deleted.
 */
public class RecycleBinChangeEvent {
}
