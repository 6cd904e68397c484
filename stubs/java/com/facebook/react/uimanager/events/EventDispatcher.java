// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactContext;

/**
 * Sends view events to JavaScript's RCTEventEmitter of its context, at once.
 */
public class EventDispatcher {

    private final ReactContext mReactContext;

    public EventDispatcher(ReactContext reactContext) {
        mReactContext = reactContext;
    }

    public void dispatchEvent(Event event) {
        event.dispatch(mReactContext.getJSModule(RCTEventEmitter.class));
    }
}
