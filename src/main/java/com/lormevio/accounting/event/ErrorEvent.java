package com.lormevio.accounting.event;

/**
 * Loading the service page failed.
 */
public class ErrorEvent {
}
