package com.lormevio.accounting.event;

/**
 * Result of the picture code check: 0 is success, imgCode the code entered.
 */
public class ResultEvent {
    public final int result;
    /**
     * Carried even when result is not 0, with the entered code unchanged.
     */
    public final String imgCode;

    public ResultEvent(int result, String imgCode) {
        this.result = result;
        this.imgCode = imgCode;
    }
}
