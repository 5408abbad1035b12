package com.lormevio.accounting.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Sync adapter bound through SyncAdapterService: a sync requested by the system runs the
 * current user's check-for-sync in SyncService.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Account, extras, authority and provider are ignored: the current user is synced whatever
     * account triggered the sync.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        SyncService.startSyncForUser(getContext(), false, null);
    }
}
