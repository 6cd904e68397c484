// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * A JavaScript executor implemented in Java, e.g. the remote debugger connection.
 */
public interface JavaJSExecutor {

    interface Factory {
        JavaJSExecutor create() throws Exception;
    }
}
