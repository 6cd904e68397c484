// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;

/**
 * Web view event "topLoadingFinish" with the page data.
 */
public class TopLoadingFinishEvent extends WebViewEvent<TopLoadingFinishEvent> {

    public static final String EVENT_NAME = "topLoadingFinish";

    public TopLoadingFinishEvent(int viewId, long timestamp, WritableMap eventData) {
        super(viewId, timestamp, EVENT_NAME, eventData);
    }
}
