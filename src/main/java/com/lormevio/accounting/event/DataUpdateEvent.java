package com.lormevio.accounting.event;

/**
 * Result of pulling the user's data again: code 1 is success.
 */
public class DataUpdateEvent {
    public final int code;
    public final String message;
    /**
     * Which user's data the result belongs to, carried with code and message.
     */
    public final String userId;

    public DataUpdateEvent(int code, String message, String userId) {
        this.code = code;
        this.message = message;
        this.userId = userId;
    }
}
