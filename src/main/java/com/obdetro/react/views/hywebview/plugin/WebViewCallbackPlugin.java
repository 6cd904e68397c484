/*
 * Forwards a page's bridge call to React Native JavaScript and routes the answer back. handle
 * registers a JsCallback on the BridgeWebView under the call's callbackId, then emits an
 * "RNXWebViewCallback" device event. The event carries the view's react tag, the handler name, the
 * callbackId and the parameters. When onResult runs, the ReadableMap is converted to JSON and
 * reported through the PluginCallContext: as an error if it holds a nonzero numeric errorCode,
 * otherwise as success.
 */
package com.obdetro.react.views.hywebview.plugin;

import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.obdetro.react.utils.JsonConverter;
import com.obdetro.react.utils.JsCallback;
import com.obdetro.react.views.hywebview.BridgeWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewCallbackPlugin implements WebViewPlugin {
    private static final String ERROR_MSG_KEY = "errorMsg";
    private static final String ERROR_CODE_KEY = "errorCode";
    @Override
    public void onAttach() {

    }


    @Override
    public void onDetach() {

    }

    @Override
    public void handle(PluginCallContext callContext, String name) {
        BridgeMessage message = callContext.message();
        WebView webView = message.webView;

        // Only a BridgeWebView can hold the callback, so calls from any other view are dropped
        // without a reply.
        if (webView == null || !(webView instanceof BridgeWebView)) {
            return;
        }
        // The view's id is sent as reactTag, so the React side can tell which WebView is asking.
        int reactTag = webView.getId();
        ThemedReactContext themedReactContext = (ThemedReactContext) webView.getContext();
        if (themedReactContext == null) return;
        // The callback is stored before the event is emitted, so it is in place by the time the
        // event is sent.
        String callbackId = message.callbackId;
        JsonNode data = message.data;

        ((BridgeWebView)webView).putCallback(callbackId, new JsCallback<ReadableMap>() {
            @Override
            public void onResult(ReadableMap result) {
                JSONObject param = null;
                try {
                    param = JsonConverter.toJsonObject(result);
                } catch (JSONException e) {
                    // If the result can't be converted to JSON, the call fails with -10001 and a
                    // conversion-failure message.
                    callContext.error(-10001, "转换失败",
                            null);
                    return;
                }

                // Example: {errorCode: 3, errorMsg: "x"} calls error(3, "x", param), while an
                // errorCode of 0, a string errorCode or no errorCode leads to success(param).
                if (result != null && result.hasKey(ERROR_CODE_KEY) && result.getType(ERROR_CODE_KEY) ==
                        ReadableType.Number && result.getInt(ERROR_CODE_KEY) != 0) {
                    //请求错误，提取错误信息
                    int errorCode = result.getInt(ERROR_CODE_KEY);
                    String errorMsg = null;
                    if (result.hasKey(ERROR_MSG_KEY) && result.getType(ERROR_MSG_KEY) == ReadableType
                            .String) {
                        errorMsg = result.getString(ERROR_MSG_KEY);
                    }
                    callContext.error(errorCode,errorMsg,param);
                } else {
                    callContext.success(param);
                }
            }
        });
        //发送消息给js执行
        themedReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("RNXWebViewCallback", buildParams(reactTag, name, callbackId, data));
    }



    private WritableMap buildParams(int reactTag, String handlerName, String callbackId, JsonNode data) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("reactTag", reactTag);
        writableMap.putString("handlerName", handlerName);
        writableMap.putString("callbackId", callbackId);
        // The parameter key is left out entirely when the call carried no data.
        if (data != null) {
            writableMap.putMap("parameter", JsonConverter.toWritableMap(data));
        }
        return writableMap;
    }
}
