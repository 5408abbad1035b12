/*
 * Wraps an updated user and records whether it is the current user. As a side effect of
 * construction, it also broadcasts an explicit intent to the quick-launch widget provider.
 */
package com.lormevio.accounting.event;

import android.content.Intent;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.widget.QuickLaunchProvider;

public class UserUpdateParam {
    public final User user;
    public final boolean currentUser;

    public UserUpdateParam(User user) {
        this.user = user;
        currentUser = user.getUserId().equals(JZApp.getCurrentUser().getUserId());
        //发送广播，更新金额
        Intent widgetIntent = new Intent("com.jz.rj.UPDATE_MONEY_ACTION", null,
                JZApp.getAppContext(), QuickLaunchProvider.class);
        // Every instance sends this broadcast, so each construction triggers it once.
        JZApp.getAppContext().sendBroadcast(widgetIntent);
    }
}
