// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;

/**
 * Web view event "topLoadingStart" with the page data.
 */
public class TopLoadingStartEvent extends WebViewEvent<TopLoadingStartEvent> {

    public static final String EVENT_NAME = "topLoadingStart";

    public TopLoadingStartEvent(int viewId, long timestamp, WritableMap eventData) {
        super(viewId, timestamp, EVENT_NAME, eventData);
    }
}
