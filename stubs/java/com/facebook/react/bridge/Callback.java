// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * A JavaScript callback handed to a native method.
 */
public interface Callback {

    void invoke(Object... args);
}
