// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * An array built in Java for JavaScript.
 */
public interface WritableArray extends ReadableArray {

    void pushString(String value);

    void pushMap(WritableMap value);
}
