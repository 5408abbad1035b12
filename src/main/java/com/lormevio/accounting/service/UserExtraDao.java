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
     * Updates the user's existing extra with the tree and level data that arrive from the network
     * model, as opposed to a local UserExtra.
     */
    Single<Integer> updateNetExtra(Context context, UserLevelInfo userLevelInfo);

}
