/*
 * Shows the ads for one group of the host's parsed results inside a tab page. The host passes the
 * whole group array and the group's index through setData; loadPagerData reads that group's
 * positions, sorts and splits them, and shows the merged ads in the AdView. The loaded flag
 * prevents repeated loads: it is set only when ads reach a live view and cleared when the view is
 * destroyed or a load fails. Type 2 positions are kept in adPositions for an event-bus NoopParam,
 * which adds a pager view of them while this page is visible.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.ad.model.AdPosition;
import com.lormevio.accounting.ad.model.AdTemplate;
import com.lormevio.accounting.ad.adview.AdPagerView;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.event.ErrorEvent;
import com.lormevio.accounting.event.NoopParam;
import com.lormevio.accounting.util.Logger2;
import com.jsoniter.any.Any;
import com.jsoniter.spi.TypeLiteral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServicePagerFragment extends BaseFragment {
    private View rootView;
    private Any data;
    private int position;
    /**
     * Type 2 positions from the last load, shown by the pager view when a NoopParam arrives.
     */
    private List<AdPosition> adPositions;
    private boolean loaded;

    /**
     * Loads only when not yet loaded; if the view does not exist yet, the result is stored without
     * marking loaded, and onCreateView loads again.
     */
    public void setData(Any data, int position) {
        this.data = data;
        this.position = position;

        if (!loaded) {
            loadPagerData();
        }
    }

    public Any loadMore() {
        return data;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_service_pager, container, false);
        final AdView adView = (AdView) rootView.findViewById(R.id.ad_view);
        final AdPagerView pagerView = new AdPagerView(getActivity());
        // Each created view adds its own subscription, which reacts only while this page holds the
        // visible hint; errors in the stream are only logged.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof NoopParam && getUserVisibleHint()) {
                            adView.setVisibility(View.VISIBLE);
                            pagerView.setVisibility(View.VISIBLE);
                            adView.addAdView(pagerView);
                            pagerView.setAds(adPositions);
                            pagerView.setAdPos("service");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable error) throws Exception {
                        logger.d("updatePagerData failed->", error);
                    }
                }));
        // Covers data that was set before the view existed.
        if (data != null && !loaded) {
            loadPagerData();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing loaded makes the next view creation or setData load again.
        rootView = null;
        setLoaded(false);
    }

    public void loadPagerData() {
        addDisposable(Single.create(new SingleOnSubscribe<Pair<List<AdTemplate>, List<AdPosition>>>() {
                    @Override
                    public void subscribe(SingleEmitter<Pair<List<AdTemplate>, List<AdPosition>>> e) throws Exception {
                        Any posData = loadMore();
                        TypeLiteral<List<AdPosition>> type = new TypeLiteral<List<AdPosition>>() {
                        };
                        // position indexes the raw results array; the host passes the group's
                        // array index, not the tab index.
                        List<AdPosition> positions = posData.get(position).get("positions").as(type);
                        // With no positions the Single ends without emitting, so nothing is shown
                        // and loaded is left as it was.
                        if (positions == null || positions.isEmpty()) {
                            return;
                        }
                        // Positions are sorted by ascending order value; for example, orders 3, 1,
                        // 2 become 1, 2, 3.
                        Collections.sort(positions, new Comparator<AdPosition>() {
                            @Override
                            public int compare(AdPosition p1, AdPosition p2) {
                                return compareByOrder(p1, p2);
                            }

                            public int compareByOrder(AdPosition p1, AdPosition p2) {
                                return p1.getOrder() - p2.getOrder();
                            }
                        });
                        List<AdTemplate> preAds = new ArrayList<>();
                        List<AdPosition> posAds = new ArrayList<>();
                        for (AdPosition pos : positions) {

                            // Type 1 ads are sorted within their position and merged into one
                            // list. Type 2 positions are filtered for the service slot and kept,
                            // with their ads sorted, only if some ads remain. Positions of any
                            // other type are dropped.
                            if (pos.getType() == 1) {
                                List<AdTemplate> list = pos.getAds();
                                if (list != null) {
                                    Collections.sort(list);
                                    preAds.addAll(list);
                                }
                            } else if (pos.getType() == 2) {
                                AdManager.filterAds(pos.getAds(), "service");
                                if (pos.getAds() != null && pos.getAds().size() > 0) {
                                    Collections.sort(pos.getAds());
                                    posAds.add(pos);
                                }
                            }
                        }

                        // The merged type 1 list is filtered once, after all positions have been
                        // added.
                        AdManager.filterAds(preAds, "service");
                        e.onSuccess(Pair.create(preAds, posAds));
                    }

                }).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleResult((Pair<List<AdTemplate>, List<AdPosition>>) o);
                    }

                    public void handleResult(Pair<List<AdTemplate>, List<AdPosition>> result) throws Exception {
                        // Marked loaded only when the view can show the ads; the positions are
                        // kept either way.
                        adPositions = result.second;
                        if (rootView != null) {
                            setLoaded(true);
                            ((AdView) rootView.findViewById(R.id.ad_view)).showAds(result.first, "service");
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable error) throws Exception {
                        // A failure clears loaded so the host's page listener retries on the next
                        // selection, and the posted ErrorEvent makes the host show its empty
                        // state.
                        setLoaded(false);
                        JZApp.getEBus().post(new ErrorEvent());
                        new Logger2(getClass().getName()).d("resolve data failed->", error);
                    }
                })
        );
    }
}
