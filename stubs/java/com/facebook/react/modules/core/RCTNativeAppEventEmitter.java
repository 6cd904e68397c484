// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * JavaScript's NativeAppEventEmitter; get it with getJSModule.
 */
public interface RCTNativeAppEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
}
