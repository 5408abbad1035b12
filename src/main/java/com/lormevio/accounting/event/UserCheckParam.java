/*
 * Wraps a user and records at construction whether its user id equals the current user's id; the
 * user and its id must be non-null.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;

public class UserCheckParam {
    public final User user;
    public final boolean currentUser;

    public UserCheckParam(User user) {
        this.user = user;
        currentUser = user.getUserId().equals(JZApp.getCurrentUser().getUserId());
    }
}
