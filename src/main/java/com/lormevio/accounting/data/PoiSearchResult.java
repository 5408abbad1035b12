package com.lormevio.accounting.data;

/**
 * Answer of the place search (searchAroundPlaces / searchPlacesByText).
 */
public class PoiSearchResult {
}
