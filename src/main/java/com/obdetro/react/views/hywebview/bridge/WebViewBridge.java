/*
 * Carries messages both ways between native code and a page in a WebView. Each string from the
 * page is parsed into a Js2AndroidParam. A reply to a native request is matched by responseId in
 * the callbacks map, and anything else is wrapped in a BridgeMessage and handed to the
 * PluginDispatcher. Outgoing data is serialized to JSON, escaped, passed as a single-quoted
 * argument to WebViewJavascriptBridge._android2js, and loaded as a javascript: URL through
 * mainHandler. Generated ids are "native" plus a random UUID, which is how sendRequest's stored
 * callbacks and the page's replies meet.
 */
package com.obdetro.react.views.hywebview.bridge;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.obdetro.react.views.hywebview.beans.Js2AndroidParam;
import com.obdetro.react.views.hywebview.plugin.BridgeMessage;
import com.obdetro.react.views.hywebview.plugin.PluginDispatcher;
import com.obdetro.react.views.hywebview.plugin.ResponseCallback;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class WebViewBridge implements WebViewBridgeApi {
    private static final String TAG = "Bridge";

    /**
     * Bound to the main looper, so every loadUrl here runs on the UI thread whatever thread the
     * caller is on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private PluginDispatcher dispatcher;
    /**
     * Prefix for ids made here, so each id reads "native" followed by a UUID string.
     */
    private static final String ID_PREFIX = "native";

    /**
     * Callbacks waiting for a reply to sendRequest, keyed by callbackId. Entries are added inside
     * a Runnable on the main thread and removed wherever handleJsMessage is called, hence the
     * concurrent map.
     */
    private Map<String, ResponseCallback> callbacks = new ConcurrentHashMap<>();

    public WebViewBridge(PluginDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * 收到js发来的数据，判断是callback还是正常的请求
     */
    @Override
    public void handleJsMessage(final WebView webView, String message) {
        try {

            BridgeMessage bridgeMessage = new BridgeMessage();
            // A parse failure throws IOException, which is only logged, so a malformed message is
            // dropped without a reply.
            Js2AndroidParam data = JsonMapperHolder.getMapper().readValue(message, Js2AndroidParam.class);
            if (!TextUtils.isEmpty(data.responseId)) {
                // Removing rather than reading makes each callback fire at most once. A repeated
                // responseId finds nothing and falls through to dispatch.
                ResponseCallback responseCallback = callbacks.remove(data.responseId);
                if (responseCallback != null) {
                    responseCallback.onResponse(data.responseData);
                } else {
                    // A response with no stored callback still reaches the plugins, with
                    // responseId as callbackId and responseData as data.
                    bridgeMessage.callbackId = data.responseId;
                    bridgeMessage.data = data.responseData;
                    bridgeMessage.handlerName = data.handlerName;
                    bridgeMessage.webView = webView;
                    bridgeMessage.api = this;
                    dispatcher.dispatch(bridgeMessage);
                }
            } else {
                // A request started by the page; its callbackId lets a plugin answer later through
                // sendResponse.
                bridgeMessage.callbackId = data.callbackId;
                bridgeMessage.data = data.data;
                bridgeMessage.webView = webView;
                bridgeMessage.handlerName = data.handlerName;
                bridgeMessage.api = this;
                dispatcher.dispatch(bridgeMessage);
            }

        } catch (IOException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * 发送消息到web
     */
    @Override
    public void sendMessage(final WebView webView, String handlerName, Android2JsParam.BaseData data) {
        try {
            // The id is fresh but is never stored, so no reply to this message is routed to a
            // callback.
            Android2JsParam param = BridgeMessageBuilder.build(handlerName, ID_PREFIX +
                            UUID.randomUUID().toString(),
                    data);
            final String script = buildScript(JsonMapperHolder.getMapper().writeValueAsString(param));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl(script);
                    }
                }
            });
        } catch (JsonProcessingException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * 向js发送CallResponse
     * @param func 方法名
     * @param status 是否是成功
     * @param code web错误码
     * @param message web错误消息
     * @param param 数据
     */
    @Override
    public void sendResponse(String func, boolean status, int code, String message, JSONObject param, WebView
            webView) {
        String result;
        if (status) {
            // On success only func and param go into the message; on failure the web error code
            // and message are added.
            result = buildScript(BridgeMessageBuilder.build(func, param).toString());
        } else {
            result = buildScript(BridgeMessageBuilder.build(func, code, message, param).toString());
        }
        final String script = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(script);
                }
            }
        });
    }

    @Override
    public void sendRequest(String handlerName, final WebView webView, final ResponseCallback callback,
                            Android2JsParam.BaseData data) {
        try {
            final String callbackId = ID_PREFIX + UUID.randomUUID().toString();
            Android2JsParam param = BridgeMessageBuilder.build(handlerName, callbackId, data);
            final String script = buildScript(JsonMapperHolder.getMapper().writeValueAsString(param));
            // The callback is stored only after loadUrl has been issued and onSend has run, both
            // on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(script);
                    if (callback != null) {
                        callback.onSend();
                        callbacks.put(callbackId, callback);
                    }
                }
            });
        } catch (JsonProcessingException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }


    private String buildScript(String message) {
        // Example: the JSON {"a":"it's"} becomes
        // javascript:WebViewJavascriptBridge._android2js('{"a":"it\'s"}').
        return "javascript:" + "WebViewJavascriptBridge._android2js" + String.format("('%s')", escapeJs(message));
    }

    /**
     * Escapes backslash, single quote, form feed, newline and carriage return, the characters that
     * would end or break a single-quoted JavaScript literal in one line. Null or empty input is
     * returned unchanged.
     */
    private String escapeJs(String message) {
        if (!TextUtils.isEmpty(message)) {
            int length = message.length();
            // Sized for the worst case, where every character becomes a two-character escape.
            StringBuilder sb = new StringBuilder(length * 2);
            for (int i = 0; i < length; i++) {
                char c = message.charAt(i);
                switch (c) {
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\'':
                        sb.append("\\'");
                        break;
                    case '\f':
                        sb.append("\\f");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    default:
                        sb.append(c);
                }
            }
            return sb.toString();
        } else
            return message;
    }
}
