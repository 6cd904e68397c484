// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * A web view event: its name and data go to JavaScript's RCTEventEmitter.
 */
abstract class WebViewEvent<T extends WebViewEvent> extends Event<T> {

    private final String mEventName;
    private final WritableMap mEventData;

    WebViewEvent(int viewId, long timestamp, String eventName, WritableMap eventData) {
        super(viewId, timestamp);
        mEventName = eventName;
        mEventData = eventData;
    }

    @Override
    public String getEventName() {
        return mEventName;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), mEventName, mEventData);
    }
}
