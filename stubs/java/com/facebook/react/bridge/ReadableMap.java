// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * A map handed over from JavaScript.
 */
public interface ReadableMap {

    boolean hasKey(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();
}
