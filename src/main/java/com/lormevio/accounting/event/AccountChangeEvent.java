package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * The account data of a user changed; listeners reload when the flags are set.
 */
public class AccountChangeEvent {
    public final User user;
    /**
     * Both flags start true; a sender clears them to tell listeners to skip the reload.
     */
    public boolean changed = true;
    public boolean needRefresh = true;

    public AccountChangeEvent(User user) {
        this.user = user;
    }
}
