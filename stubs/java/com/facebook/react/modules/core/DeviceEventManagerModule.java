// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * Holds the JavaScript module that receives device events.
 */
public class DeviceEventManagerModule {

    /**
     * JavaScript's DeviceEventEmitter; get it with ReactContext.getJSModule.
     */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
