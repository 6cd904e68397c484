// Stand-in for the Baidu search SDK's GeoCodeResult (address to point). Named, never made here.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Answer of a forward geocode.
 */
public class GeoCodeResult extends SearchResult {
}
