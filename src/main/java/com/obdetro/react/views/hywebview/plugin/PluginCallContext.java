package com.obdetro.react.views.hywebview.plugin;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One page call being handled: answers the page's callback with success or error. A call without a
 * callbackId expects no answer.
 */
public class PluginCallContext {
    private final BridgeMessage message;

    public PluginCallContext(BridgeMessage message) {
        this.message = message;
    }

    public BridgeMessage message() {
        return message;
    }

    public void success(JSONObject param) {
        respond(true, 0, null, param);
    }

    public void error(int code, String msg, JSONObject param) {
        respond(false, code, msg, param);
    }

    private void respond(boolean status, int code, String msg, JSONObject param) {
        if (!TextUtils.isEmpty(message.callbackId)) {
            message.api.sendResponse(message.callbackId, status, code, msg, param, message.webView);
        }
    }
}
