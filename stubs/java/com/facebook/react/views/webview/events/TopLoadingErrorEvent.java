// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;

/**
 * Web view event "topLoadingError" with the page data.
 */
public class TopLoadingErrorEvent extends WebViewEvent<TopLoadingErrorEvent> {

    public static final String EVENT_NAME = "topLoadingError";

    public TopLoadingErrorEvent(int viewId, long timestamp, WritableMap eventData) {
        super(viewId, timestamp, EVENT_NAME, eventData);
    }
}
