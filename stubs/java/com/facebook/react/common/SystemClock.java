// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.common;

/**
 * Clock used for event timestamps.
 */
public class SystemClock {

    public static long nanoTime() {
        return System.nanoTime();
    }
}
