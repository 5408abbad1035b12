package com.lormevio.accounting.event;

/**
 * The banner ads should be reloaded.
 */
public class BannerRefreshEvent {
}
