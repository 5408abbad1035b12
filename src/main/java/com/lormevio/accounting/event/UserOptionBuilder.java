/*
 * Holds a user plus enabled, expanded and checked flags; the setters return this so calls can be
 * chained.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

public class UserOptionBuilder {
    public final User user;
    public boolean enabled;
    public boolean expanded;
    /**
     * Kept private and read through isChecked, unlike the public enabled and expanded fields.
     */
    private boolean checked;

    /**
     * Leaves enabled false, the Java default for a boolean field.
     */
    public UserOptionBuilder(User user) {
        this.user = user;
    }

    public UserOptionBuilder(User user, boolean enabled) {
        this.user = user;
        this.enabled = enabled;
    }

    public UserOptionBuilder setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public UserOptionBuilder setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }
}
