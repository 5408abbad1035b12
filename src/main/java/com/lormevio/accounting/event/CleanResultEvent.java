package com.lormevio.accounting.event;

/**
 * Result of clearing the user's data: code 1 is success.
 */
public class CleanResultEvent {
    /**
     * Codes other than 1 are failures; message is passed along unchanged.
     */
    public final int code;
    public final String message;

    public CleanResultEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
