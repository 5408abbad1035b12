/*
 * Lists skins in a three-column grid, with loadSkinList putting a default skin first, and keeps
 * the list in step with skin updates and downloads. loadSkinsFromServer shows the default entry at
 * once, then replaces the list when the server's skin list arrives; for each skin, loadSkinList
 * checks whether its package file is in the skin directory. A bus listener forwards
 * SkinUpdateEvent and download events to the adapter, updates the manage button's visibility and
 * applies a skin as soon as its download finishes. Any network change closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.SkinUpdateEvent;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.Logger;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinListResponse;
import com.skin.loader.SkinManager;
import com.skin.loader.callback.SkinApplyCallback;

import e.Observable;
import e.Subscriber;
import e.d.Action1;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Description : 皮肤
 */
public class SkinListActivity extends BaseActivity {

    private View rootView;

    private SkinListAdapter skinAdapter;

    private Logger logger = new Logger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_list);

        initViews();
        loadSkinsFromServer();
        addSubscription(JZApp.getEBus()
            .toObservable()
            .b(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    if (o instanceof SkinUpdateEvent) {
                        SkinUpdateEvent event = (SkinUpdateEvent) o;
                        skinAdapter.updateSkin(event.skin);
                        refreshEmptyState();
                    } else if (o instanceof DownloadService.DownloadEvent) {
                        DownloadService.DownloadEvent event = (DownloadService.DownloadEvent) o;
                        skinAdapter.onDownloadEvent(event);
                        // On state 1 the skin file path is rebuilt from the request id with the
                        // same skin-directory and file-name rule as loadSkinList, and that file is
                        // applied right away.
                        if (event.state == 1) {
                            refreshEmptyState();
                            final String skinFile = DownloadService.getFileName(event.request.getId());
                            File f = new File(SkinRepository.getSkinDir(SkinListActivity.this),skinFile);
                            applySkin(f.getAbsolutePath());
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {

                }
            }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        rootView = findViewById(R.id.rootView);

        RecyclerView skinRecylerView = (RecyclerView) findViewById(R.id.skin_lists);
        Assert.assertNotNull(skinRecylerView);
        skinRecylerView.setLayoutManager(new GridLayoutManager(this, 3));

        final int padding = CalendarUtils.dip2px(this, 10f);
        skinRecylerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // 10dp on every side of each cell puts 20dp between neighbouring skins.
                outRect.set(padding, padding, padding, padding);
            }
        });

        skinAdapter = new SkinListAdapter(this);
        skinRecylerView.setAdapter(skinAdapter);

        findViewById(R.id.skin_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SkinListActivity.this, SkinManageActivity.class));
            }
        });
    }

    /**
     * Loads the skin package through SkinManager; on failure it shows a toast on the application
     * context and logs the error, and on success nothing more happens here.
     */
    private void applySkin(final String skinPath) {
        SkinManager.getInstance().load(skinPath, new SkinApplyCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailed(Exception e) {
                Toast.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
                logger.d("apply skin failed!", e);
            }

            @Override
            public void onSuccess() {

            }
        });
    }

    @Override
    protected boolean isTranslucent() {
        return false;
    }

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }

    private void refreshEmptyState() {
        View v = ViewFinder.find(rootView, R.id.skin_manage);
        // The manage button is shown only while the adapter reports at least one local skin; a
        // count of 0 hides it.
        v.setVisibility(skinAdapter.getLocalSkinCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNetworkChanged(boolean conn) {
        // Whatever the new connection state, the screen is closed.
        finish();
    }

    private void loadSkinList(final List<SkinDetailData> skins) {
        // The list is built in the subscription body, with workerThreadChange choosing the
        // threads, and the result goes to the adapter. With null skins, the list holds only the
        // default skin.
        addSubscription(Observable.a(new Observable.OnSubscribe<List<SkinDetailData>>() {
            @Override
            public void call(Subscriber<? super List<SkinDetailData>> subscriber) {
                List<SkinDetailData> skinList = new ArrayList<>();
                if (skins != null) {
                    skinList.addAll(skins);
                    for (SkinDetailData sdd : skinList) {
                        final String fileName = DownloadService.getFileName(sdd.getId());
                        File f = new File(SkinRepository.getSkinDir(SkinListActivity.this),fileName);
                        // A skin counts as downloaded only if its path exists and is a regular
                        // file, so a directory at that path does not count. The local path is set
                        // either way, so later checks use the same file.
                        sdd.setDownloaded(f.exists() && f.isFile()); //检查本地是否存在皮肤包
                        sdd.setLocalPath(f.getAbsolutePath());
                    }
                }
                // The default skin goes in at index 0; for example, 5 server skins give 6 entries
                // with the default first.
                skinList.add(0, SkinDetailData.defaultSkin());
                subscriber.onNext(skinList);
                subscriber.onCompleted();
            }
        }).a(JZApp.workerThreadChange()).b(new Action1<List<SkinDetailData>>() {
            @Override
            public void call(List<SkinDetailData> skinDetailDatas) {
                showSkins(skinDetailDatas);
            }

            void showSkins(List<SkinDetailData> skinDetailDatas) {
                skinAdapter.setSkins(skinDetailDatas);
                refreshEmptyState();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On failure the grid falls back to the default skin alone, and the error message
                // is shown in a toast.
                List<SkinDetailData> defaultData = new ArrayList<>(1);
                defaultData.add(SkinDetailData.defaultSkin());
                skinAdapter.setSkins(defaultData);
                logger.d("load skinList failed!", throwable);
                showToast("加载皮肤失败:" + throwable.getMessage());
            }
        }));
    }

    private void loadSkinsFromServer() {
        // Shows the default skin straight away, so the grid is not empty while the server request
        // is running.
        loadSkinList((List<SkinDetailData>) null);
        SkinRepository.fetchSkinList(this)
                .a(JZApp.workerIOThreadChange())
                .b(new Action1<ApiResponse<SkinListResponse>>() {
                    @Override
                    public void call(ApiResponse<SkinListResponse> skinListResponse) {
                        List<SkinDetailData> skins = skinListResponse.getResult().getSkins();
                        loadSkinList(skins);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("loadSkinList failed!", throwable);
                        //加载默认皮肤
                        loadSkinList((List<SkinDetailData>) null);
                    }
                });
    }

}
