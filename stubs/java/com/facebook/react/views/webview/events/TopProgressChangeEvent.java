// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.views.webview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * Fork: web view event "topProgressChange" with {progress}.
 */
public class TopProgressChangeEvent extends WebViewEvent<TopProgressChangeEvent> {

    public static final String EVENT_NAME = "topProgressChange";

    public TopProgressChangeEvent(int viewId, long timestamp, int progress) {
        super(viewId, timestamp, EVENT_NAME, progressData(progress));
    }

    private static WritableMap progressData(int progress) {
        WritableMap data = Arguments.createMap();
        data.putInt("progress", progress);
        return data;
    }
}
