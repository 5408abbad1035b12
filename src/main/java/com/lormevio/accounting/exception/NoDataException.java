package com.lormevio.accounting.exception;

/**
 * The data a screen or query needs is not there.
 */
public class NoDataException extends Exception {

    /**
     * No message; getMessage returns null for this form.
     */
    public NoDataException() {
        super();
    }

    public NoDataException(String message) {
        super(message);
    }
}
