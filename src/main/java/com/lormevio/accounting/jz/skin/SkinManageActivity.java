/*
 * Shows, in a three-column grid, only those remote skins whose files are already on disk.
 * loadSkinList fetches the skin list through SkinManageHelper. showInUseSkins marks each entry
 * downloaded when its file exists in the skin save directory, keeps only those entries, and passes
 * them to SkinManageAdapter. The app event bus reloads the list after a download completes, and
 * closes the page when a SkinParam event arrives while the adapter is empty. No built-in default
 * entry is added here.
 */
package com.lormevio.accounting.jz.skin;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinManageAdapter;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.event.SkinParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinConfig;
import com.lormevio.accounting.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinManageActivity extends BaseActivity {

    SkinManageAdapter skinAdapter;

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_manage);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        RecyclerView skinManageRV = (RecyclerView) findViewById(R.id.skin_items);
        skinManageRV.setLayoutManager(new GridLayoutManager(this, 3));

        final int spacing = AppUtils.dpToPx(this, 10.0f);
        skinManageRV.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(spacing, spacing, spacing, spacing);
            }
        });
        skinAdapter = new SkinManageAdapter(this);
        skinManageRV.setAdapter(skinAdapter);

        addSubscription(
                JZApp.getEBus().toObservable()
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object event) {
                                if (event instanceof SkinParam) {
                                    // A SkinParam event with an empty grid means no downloaded
                                    // skin is left to manage, so the page closes.
                                    if (skinAdapter.getItemCount() == 0) {
                                        finish();
                                    }
                                } else if (event instanceof DownloadService.DownloadEvent) {
                                    DownloadService.DownloadEvent downloadEvent = (DownloadService.DownloadEvent) event;
                                    // 1 表示下载完成
                                    if (downloadEvent.state == 1) {
                                        loadSkinList();
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                ignoreError(throwable);
                            }
                            public void ignoreError(Throwable throwable) {

                            }
                        }));
        // Loading starts after the bus subscription is in place, so a download finishing during
        // the load also triggers a reload.
        loadSkinList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels Picasso requests tagged with the string "SkinManageAdapter".
        Picasso.with(this).cancelTag("SkinManageAdapter");
    }

    /**
     * Marks each skin's download state and save path from the skin save directory, then keeps only
     * the downloaded ones: five remote skins with two files on disk give two grid items.
     */
    private void showInUseSkins(final List<SkinDetailData> skins) {
        addSubscription(Observable.create(new ObservableOnSubscribe<List<SkinDetailData>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SkinDetailData>> e) {
                //标记每个皮肤是否已下载并记录保存路径
                for (SkinDetailData data : skins) {
                    String saveFileName = DownloadService.fileNameFromUrl(data.getUrl());
                    File saveDir = SkinManageHelper.getSkinSaveDir(SkinManageActivity.this);
                    File saveFile = new File(saveDir, saveFileName);
                    data.setHasDownload(saveFile.exists() && saveFile.isFile());
                    data.setSavePos(saveFile.getAbsolutePath());
                }
                e.onNext(skins);
                e.onComplete();
            }
        }).map(new Function<List<SkinDetailData>, List<SkinDetailData>>() {
            @Override
            public List<SkinDetailData> apply(List<SkinDetailData> skinDetailDatas) throws Exception {
                return filterInUse(skinDetailDatas);
            }

            // Despite its name, this keeps entries whose hasDownload flag is true, whether or not
            // they are in use.
            public List<SkinDetailData> filterInUse(List<SkinDetailData> skinDetailDatas) {
                List<SkinDetailData> inUse = new ArrayList<>();
                for (SkinDetailData data : skinDetailDatas) {
                    if (data.isHasDownload()) {
                        inUse.add(data);
                    }
                }
                return inUse;
            }
        }).compose(JZApp.<List<SkinDetailData>>workerIOThreadChange())
                .subscribe(new Consumer<List<SkinDetailData>>() {
                    @Override
                    public void accept(List<SkinDetailData> skinDetailData) throws Exception {
                        showSkins(skinDetailData);
                    }
                    public void showSkins(List<SkinDetailData> skins) {
                        skinAdapter.setSkins(skins);
                    }
                }));
    }

    private void loadSkinList() {
        Observable<ApiResponse<SkinConfig>> responseObservable = SkinManageHelper.getSkinListObservable(this);

        responseObservable.compose(JZApp.<ApiResponse<SkinConfig>>workerIOThreadChange())
                .subscribe(new Consumer<ApiResponse<SkinConfig>>() {
                    @Override
                    public void accept(ApiResponse<SkinConfig> response) throws Exception {
                        handleResponse(response);
                    }

                    public void handleResponse(ApiResponse<SkinConfig> response) {
                        List<SkinDetailData> skins = response.getData().getSkins();
                        showInUseSkins(skins);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }
                    public void handleError(Throwable throwable) {
                        // A failed request is only logged, so the grid keeps whatever it showed
                        // before.
                        logger.d("loadSkinList failed!", throwable);
                    }
                });
    }

    /**
     * Overridden with an empty body, so the base class's skin-change handling never runs for this
     * page.
     */
    @Override
    public void applySkinChange(boolean manualOverride) {

    }
}
