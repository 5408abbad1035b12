package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * The current user changed.
 */
public class UserChangeEvent {
    /**
     * Unlike UserChangedEvent, this one carries the user object itself.
     */
    public final User user;

    public UserChangeEvent(User user) {
        this.user = user;
    }
}
