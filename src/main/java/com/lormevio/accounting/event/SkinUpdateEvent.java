package com.lormevio.accounting.event;

import com.lormevio.accounting.data.SkinDetailData;

/**
 * A skin was downloaded, updated or removed.
 */
public class SkinUpdateEvent {
    public final SkinDetailData skin;

    /**
     * The same SkinDetailData reference goes to every receiver, never a copy.
     */
    public SkinUpdateEvent(SkinDetailData skin) {
        this.skin = skin;
    }
}
