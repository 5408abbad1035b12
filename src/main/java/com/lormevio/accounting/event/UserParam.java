/*
 * Immutable bundle of a user, a list position and a title, with a current-user flag computed at
 * construction by comparing user ids.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;

public class UserParam {
    public final User user;
    public final int position;
    public final String title;
    public final boolean currentUser;

    public UserParam(User user, int position, String title) {
        this.user = user;
        this.position = position;
        this.title = title;
        // The user and its id must be non-null, since equals is called on them.
        currentUser = user.getUserId().equals(JZApp.getCurrentUser().getUserId());
    }
}
