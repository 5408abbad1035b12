package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * A user logged in.
 */
public class UserLoginEvent {
    /**
     * The user who logged in; LoginEvent signals a login without one.
     */
    public final User user;

    public UserLoginEvent(User user) {
        this.user = user;
    }
}
