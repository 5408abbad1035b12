package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserLevelInfo;

/**
 * Write-only operations for per-user extra data.
 */
public interface UserExtraDao {

    Single<Integer> insertUserExtra(Context context, UserExtra userExtra);

    /**
     * Stores data that arrives from the network model, as opposed to a local UserExtra.
     */
    Single<Integer> insertNetExtra(Context context, UserLevelInfo userLevelInfo);

}
