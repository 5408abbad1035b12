package com.lormevio.accounting.service;

import android.content.Context;

import b.a.ak;

import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserLevelInfo;

/**
 * Write-only operations for per-user extra data.
 */
public interface UserExtraDao {

    ak<Integer> insertUserExtra(Context context, UserExtra user);

    /**
     * Stores data that arrives from the network model, as opposed to a local UserExtra.
     */
    ak<Integer> insertNetExtra(Context context, UserLevelInfo usr);

}
