// Stand-in for the Baidu search SDK's GeoCoder. The project only names the type; no code creates
// one, so it has no members.
package com.baidu.mapapi.search.geocode;

/**
 * Geocoder of the Baidu search SDK (not available here).
 */
public final class GeoCoder {

    private GeoCoder() {
    }
}
