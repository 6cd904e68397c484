// Stand-in for the Baidu search SDK's OnGetGeoCoderResultListener: receives geocoder answers.
package com.baidu.mapapi.search.geocode;

/**
 * Called with the answer of a forward or reverse geocode.
 */
public interface OnGetGeoCoderResultListener {

    void onGetGeoCodeResult(GeoCodeResult result);

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
