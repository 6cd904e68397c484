// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * Marker for interfaces whose calls go to JavaScript. ReactContext.getJSModule implements them and
 * records each call.
 */
public interface JavaScriptModule {
}
