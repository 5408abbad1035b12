/*
 * Lists every available skin in a three-column grid, with the built-in default always first, and
 * keeps that list in step with downloads. It first shows only the default skin, then replaces the
 * list with the remote skin list from SkinManageHelper. Each entry is marked downloaded when its
 * file already exists in the skin save directory. One app event bus subscription handles three
 * events: SkinParam resets an entry's state, a completed DownloadEvent applies the downloaded file
 * through SkinManager, and Placeholder, posted after a successful skin load, closes the page.
 */
package com.lormevio.accounting.jz.skin;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.event.Placeholder;
import com.lormevio.accounting.event.SkinParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.ToastCompat;
import com.g.a.SkinManager;
import com.g.a.listener.SkinLoadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class SkinListActivity extends BaseActivity {

    private View rootView;
    private SkinAdapter skinAdapter;

    private Logger2 log = new Logger2();

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_list);

        initViews();
        loadSkinList();

        // This subscription takes every event on the bus and branches by type; addSubscription
        // ties it to the activity.
        addSubscription(
                JZApp.getEBus().toObservable()
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object event) {
                                if (event instanceof SkinParam) {
                                    SkinParam skinParam = (SkinParam) event;
                                    // Resets the adapter's state for the given skin and rechecks
                                    // whether any downloaded skin remains for the manage button.
                                    skinAdapter.resetSkinState(skinParam.skinData);
                                    updateManageButton();
                                } else if (event instanceof DownloadService.DownloadEvent) {
                                    DownloadService.DownloadEvent downloadEvent = (DownloadService.DownloadEvent) event;
                                    // Every download event goes to the adapter; only completion
                                    // (state 1) triggers the extra steps below.
                                    skinAdapter.onDownloadEvent(downloadEvent);
                                    // 1 表示下载完成
                                    if (downloadEvent.state == 1) {
                                        updateManageButton();
                                        // The path is built the same way as in showSkins
                                        // (fileNameFromUrl inside getSkinSaveDir), so it points at
                                        // the file that has just finished downloading.
                                        String fileName = DownloadService.fileNameFromUrl(downloadEvent.task.getUrl());
                                        File saveFile = new File(SkinManageHelper.getSkinSaveDir(SkinListActivity.this), fileName);
                                        applySkin(saveFile.getAbsolutePath());
                                    }
                                } else if (event instanceof Placeholder) {
                                    // Placeholder is posted after a successful skin load here or
                                    // on the detail page, so the list closes once a new skin has
                                    // been applied.
                                    finish();
                                }
                            }
                        },new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                handleLoadError(throwable);
                            }

                            public void handleLoadError(Throwable throwable) {

                            }
                        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        rootView = findViewById(R.id.rootView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.skin_lists);

        Assert.assertNotNull(recyclerView);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        final int spacing = AppUtils.dpToPx(this, 10.0f);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // 10dp on every side of each cell gives 20dp between neighbouring cells and 10dp
                // at the edges.
                outRect.set(spacing, spacing, spacing, spacing);
            }
        });
        skinAdapter = new SkinAdapter(this);
        recyclerView.setAdapter(skinAdapter);

        findViewById(R.id.skin_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SkinListActivity.this, SkinManageActivity.class));
            }
        });
    }

    private void applySkin(String saveFile) {
        SkinManager.getInstance().load(saveFile,
                new SkinLoadListener() {
                    @Override
                    public void onLoadStart() {

                    }

                    @Override
                    public void onLoadComplete() {
                        // This activity's own subscription receives the Placeholder and finishes,
                        // so a successful load closes the list.
                        JZApp.getEBus().post(new Placeholder());
                    }

                    @Override
                    public void onLoadError(Exception e) {
                        // On failure the page stays open and only a toast and a log entry record
                        // it.
                        ToastCompat.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
                        log.d("apply skin failed!", e);
                    }
                });
    }

    private void updateManageButton() {
        // The manage button is shown only while the adapter counts at least one downloaded skin;
        // with zero it is hidden, not just disabled.
        ViewCache.findCachedView(rootView, R.id.skin_manage)
                .setVisibility(skinAdapter.countDownloaded() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the displayed list as a new list and marks each remote entry's download state and
     * save path. The default skin is always inserted at position 0: four remote skins give five
     * items, and null gives one.
     */
    private void showSkins(final List<SkinDetailData> skins) {
        addSubscription(Observable.create(new ObservableOnSubscribe<List<SkinDetailData>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SkinDetailData>> e) {
                List<SkinDetailData> skinColl = new ArrayList<>();
                if (skins != null) {
                    skinColl.addAll(skins);
                    for (SkinDetailData data : skinColl) {
                        String saveFileName = DownloadService.fileNameFromUrl(data.getUrl());
                        File saveFile = new File(SkinManageHelper.getSkinSaveDir(SkinListActivity.this), saveFileName);
                        // Only a plain file counts as downloaded; a directory with the same name
                        // does not.
                        data.setHasDownload(saveFile.exists() && saveFile.isFile());
                        data.setSavePos(saveFile.getAbsolutePath());
                    }
                }
                skinColl.add(0, SkinDetailData.defaultSkin());
                e.onNext(skinColl);
                e.onComplete();
            }
        }).compose(JZApp.<List<SkinDetailData>>workerIOThreadChange())
                .subscribe(new Consumer<List<SkinDetailData>>() {
                    @Override
                    public void accept(List<SkinDetailData> skinDetailDatas) throws Exception {
                        applySkinList(skinDetailDatas);
                    }

                    public void applySkinList(List<SkinDetailData> skinDetailDatas) {
                        skinAdapter.setSkins(skinDetailDatas);
                        updateManageButton();
                    }
                },new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadFailed(throwable);
                    }

                    public void onLoadFailed(Throwable throwable) {
                        // If building the list fails, the grid falls back to the default skin
                        // alone and the error is shown in a toast.
                        List<SkinDetailData> defaultList = new ArrayList<>(1);
                        defaultList.add(SkinDetailData.defaultSkin());
                        skinAdapter.setSkins(defaultList);
                        log.d("load skinList failed!", throwable);
                        showToast("加载皮肤失败:" + throwable.getMessage());
                    }
                }));
    }

    private void loadSkinList() {
        // Shows the default skin at once, so the grid is not empty while the remote list loads.
        showSkins(null);
        Observable<ApiResponse<SkinConfig>> responseObservable = SkinManageHelper.getSkinListObservable(this);

        responseObservable.compose(JZApp.<ApiResponse<SkinConfig>>workerIOThreadChange())
                .subscribe(new Consumer<ApiResponse<SkinConfig>>() {
                    @Override
                    public void accept(ApiResponse<SkinConfig> response) throws Exception {
                        handleResponse(response);
                    }

                    public void handleResponse(ApiResponse<SkinConfig> response) {
                        List<SkinDetailData> skins = response.getData().getSkins();
                        showSkins(skins);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onResponseFailed(throwable);
                    }

                    public void onResponseFailed(Throwable throwable) {
                        log.d("loadSkinList failed!", throwable);
                        // A failed request is only logged and the grid shows the default skin
                        // alone; no toast is raised on this path.
                        showSkins(null);
                    }
                });
    }
}
