package com.obdetro.react.views.hywebview.plugin;

import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.obdetro.react.views.hywebview.bridge.WebViewBridgeApi;

/**
 * One call of the page to a native handler, with the view and the bridge that answer it.
 */
public class BridgeMessage {
    public String handlerName;
    public String callbackId;
    public JsonNode data;
    public WebView webView;
    public WebViewBridgeApi api;
}
