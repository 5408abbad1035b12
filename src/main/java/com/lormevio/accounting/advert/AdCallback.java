package com.lormevio.accounting.advert;

import android.support.annotation.UiThread;

import com.lormevio.accounting.ad.model.AdBase;

import java.util.List;

/**
 * 广告数据回调
 */
public interface AdCallback<T extends AdBase> {

    /**
     * 广告加载成功
     *
     * @param data   广告数据
     * @param source 调用的入口
     */
    @UiThread
    void onAdsLoaded(List<T> data, String source);
}
