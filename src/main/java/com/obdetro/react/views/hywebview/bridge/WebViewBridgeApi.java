package com.obdetro.react.views.hywebview.bridge;

import android.webkit.WebView;

import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.obdetro.react.views.hywebview.plugin.ResponseCallback;

import org.json.JSONObject;

/**
 * The two-way bridge between a page and native code.
 */
public interface WebViewBridgeApi {

    /**
     * A message of the page: a call for a handler or a reply to a native request.
     */
    void handleJsMessage(WebView webView, String message);

    void sendMessage(WebView webView, String handlerName, Android2JsParam.BaseData data);

    /**
     * Answers the page's call func.
     */
    void sendResponse(String func, boolean status, int code, String message, JSONObject param, WebView webView);

    /**
     * Asks the page's handler; its reply goes to the callback.
     */
    void sendRequest(String handlerName, WebView webView, ResponseCallback callback, Android2JsParam.BaseData data);
}
