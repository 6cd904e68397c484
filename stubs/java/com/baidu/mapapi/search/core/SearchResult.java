// Stand-in for the Baidu search SDK's SearchResult: the base of a search answer with its error code.
// The geocoder code that uses it is never run.
package com.baidu.mapapi.search.core;

/**
 * A search answer; {@link #error} tells whether it found anything.
 */
public class SearchResult {

    /**
     * Outcome of a search.
     */
    public enum ERRORNO {
        NO_ERROR, RESULT_NOT_FOUND
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
