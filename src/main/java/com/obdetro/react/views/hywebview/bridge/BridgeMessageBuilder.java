package com.obdetro.react.views.hywebview.bridge;

import com.obdetro.react.views.hywebview.beans.Android2JsParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the messages native code sends to the page: requests {handlerName, callbackId, data} and
 * replies {responseId, responseData: {status, code, message, data}}; a success reply carries only
 * status and data.
 */
class BridgeMessageBuilder {

    static Android2JsParam build(String handlerName, String callbackId, Android2JsParam.BaseData data) {
        Android2JsParam param = new Android2JsParam();
        param.handlerName = handlerName;
        param.callbackId = callbackId;
        param.data = data;
        return param;
    }

    static JSONObject build(String func, JSONObject param) {
        return response(func, true, null, null, param);
    }

    static JSONObject build(String func, int code, String message, JSONObject param) {
        return response(func, false, code, message, param);
    }

    private static JSONObject response(String func, boolean status, Integer code, String message, JSONObject param) {
        try {
            JSONObject data = new JSONObject().put("status", status).put("code", code)
                    .put("message", message).put("data", param);
            return new JSONObject().put("responseId", func).put("responseData", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
