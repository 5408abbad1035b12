package com.lormevio.accounting.sync;

import android.accounts.Account;
import android.content.Context;
import android.provider.CalendarContract;

import com.lormevio.accounting.db.User;

/**
 * The account under which a user's reminders are written to the device calendar: a local
 * calendar account named by the user id.
 */
public class UserAccountHelper {

    /**
     * Account equality is by name and type, so one user id always maps to the same account.
     */
    public static Account getAccount(Context context, User user) {
        return new Account(user.getUserId(), CalendarContract.ACCOUNT_TYPE_LOCAL);
    }
}
