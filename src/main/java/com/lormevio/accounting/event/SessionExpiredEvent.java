package com.lormevio.accounting.event;

/**
 * The login is no longer valid, or the phone was bound again.
 */
public class SessionExpiredEvent {
    /**
     * Not final, so a receiver can still change what shouldFinish returns later.
     */
    public boolean bindMobileSuccess;

    public SessionExpiredEvent(boolean bindMobileSuccess) {
        this.bindMobileSuccess = bindMobileSuccess;
    }

    /**
     * The screen that gets this event closes unless the phone was just bound.
     */
    public boolean shouldFinish() {
        return !bindMobileSuccess;
    }
}
