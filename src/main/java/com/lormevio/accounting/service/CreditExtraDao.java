package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Extra data attached to credit records and looked up through reminders.
 */
public interface CreditExtraDao {

    Single<Integer> insertCreditExtra(Context context, CreditExtra creditExtra);

    Single<Integer> deleteCreditAccount(Context context, CreditExtra creditExtra);

    /**
     * Deletes every credit extra of the user. Takes a User object, not an id, and declares no
     * SQLException, unlike most such methods here.
     */
    int deleteAllCreditExtras(Context context, User user);

    Single<Optional<CreditExtra>> queryCreditExtrasByRemind(Context context, Remind remind);

    Single<Optional<CreditExtra>> queryCreditExtraById(Context context, String creditFundId);

    /**
     * Paged by offset for the given user object.
     */
    List<CreditExtra.Raw> loadRawCreditExtras(Context context, User user, long lastVersion) throws SQLException;

    /**
     * Returns false instead of throwing.
     */
    boolean restoreRawCreditExtras(Context context, Iterator<CreditExtra.Raw> iterator, long lastVersion, long remoteVersion);
}
