// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * The JavaScript promise a native method settles.
 */
public interface Promise {

    void resolve(Object value);

    void reject(String message);

    void reject(Throwable e);

    void reject(String code, String message);

    void reject(String code, Throwable e);
}
