// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * An array handed over from JavaScript.
 */
public interface ReadableArray {

    int size();

    String getString(int index);

    ReadableMap getMap(int index);
}
