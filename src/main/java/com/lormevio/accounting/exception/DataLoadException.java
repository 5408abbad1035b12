package com.lormevio.accounting.exception;

/**
 * Loading data failed.
 */
public class DataLoadException extends Exception {

    /**
     * Takes only a message; any underlying cause must be logged separately.
     */
    public DataLoadException(String message) {
        super(message);
    }
}
