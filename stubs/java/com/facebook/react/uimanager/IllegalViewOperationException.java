// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.uimanager;

/**
 * An operation on a view that does not exist or cannot do it.
 */
public class IllegalViewOperationException extends RuntimeException {

    public IllegalViewOperationException(String message) {
        super(message);
    }
}
