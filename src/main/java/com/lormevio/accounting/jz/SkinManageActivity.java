/*
 * Shows the skins already stored on the device in a three-column grid. It fetches the skin list,
 * checks each entry against a file in the skin directory, keeps only entries whose file exists and
 * hands them to the adapter. An event-bus subscription reloads the list when a download event
 * reports state 1, and closes the screen when a skin update event arrives while the grid is empty.
 */
package com.lormevio.accounting.jz;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinAdapter;
import com.lormevio.accounting.event.SkinUpdateEvent;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinListResponse;
import com.squareup.picasso.Picasso;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinManageActivity extends BaseActivity {

    /**
     * Assigned in onCreate before the event subscription is made, so the handler that reads its
     * item count never sees it null.
     */
    SkinAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_manage);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView items = (RecyclerView) findViewById(R.id.skin_items);
        items.setLayoutManager(new GridLayoutManager(this, 3));
        // Every side of every cell gets 10dp, so neighbouring cells end up 20dp apart while outer
        // cells keep 10dp on their outer side.
        final int padding = CalendarUtils.dip2px(this, 10);
        items.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(padding, padding, padding, padding);
            }
        });
        adapter = new SkinAdapter(this);
        items.setAdapter(adapter);
        // Registered through addSubscription alongside the activity's other subscriptions; event
        // types other than the two checked below are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof SkinUpdateEvent) {
                    // The screen closes only when a skin update leaves nothing to show.
                    if (adapter.getItemCount() == 0) {
                        finish();
                    }
                } else if (o instanceof DownloadService.DownloadEvent) {
                    DownloadService.DownloadEvent event = (DownloadService.DownloadEvent) o;
                    // Only state 1 triggers a reload; any other download state leaves the grid
                    // unchanged.
                    if (event.state == 1) {
                        loadSkinList();
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // errors are ignored
            }
        }));
        // Initial load; later reloads come only from download events.
        loadSkinList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending Picasso requests carrying this tag; it only has an effect if the
        // requests were made with exactly this string.
        Picasso.with(this).cancelTag("SkinManageAdapter");
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean shouldFitSystemWindows() {
        return true;
    }

    @Override
    public void onSyncStateChanged(boolean inSyncing) {

    }

    /**
     * Mutates each SkinDetailData in place, setting downloaded and filePath from a file named
     * after the skin URL inside the skin directory. A missing file or a directory counts as not
     * downloaded, and an empty input list ends up as an empty grid.
     */
    private void updateSkinList(final List<SkinDetailData> skins) {
        addSubscription(Observable.create(new Observable.OnSubscribe<List<SkinDetailData>>() {
            @Override
            public void call(final Subscriber<? super List<SkinDetailData>> subscriber) {
                for (SkinDetailData skin : skins) {
                    String fileName = DownloadService.getFileName(skin.getUrl());
                    File skinDir = SkinRepository.getSkinDir(SkinManageActivity.this);
                    File skinFile = new File(skinDir, fileName);
                    skin.setDownloaded(skinFile.exists() && skinFile.isFile());
                    skin.setFilePath(skinFile.getAbsolutePath());
                }
                subscriber.onNext(skins);
                subscriber.onCompleted();
            }
        }).map(new Func1<List<SkinDetailData>, List<SkinDetailData>>() {
            // Keeps only entries marked downloaded, in their original order, in a new list.
            @Override
            public List<SkinDetailData> call(List<SkinDetailData> skins) {
                List<SkinDetailData> downloaded = new ArrayList<>();
                for (SkinDetailData skin : skins) {
                    if (skin.isDownloaded()) {
                        downloaded.add(skin);
                    }
                }
                return downloaded;
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Action1<List<SkinDetailData>>() {
            @Override
            public void call(final List<SkinDetailData> skins) {
                adapter.setSkins(skins);
            }
        }));
    }

    /**
     * Passes the response's skins to updateSkinList; a failure is only logged and the grid stays
     * as it was.
     */
    private void loadSkinList() {
        SkinRepository.getSkinList(this).compose(JZApp.workerIOThreadChange()).subscribe(new Action1<ApiResponse<SkinListResponse>>() {
            @Override
            public void call(ApiResponse<SkinListResponse> response) {
                List<SkinDetailData> skins = response.getResult().getSkins();
                updateSkinList(skins);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                log.error("loadSkinList failed!", throwable);
            }
        });
    }
}
