package com.obdetro.react.views.hywebview.beans;

/**
 * A native message or request to the page: {handlerName, callbackId, data}.
 */
public class Android2JsParam {
    public String handlerName;
    public String callbackId;
    public BaseData data;

    /**
     * The payload of a native message; subclasses add its fields.
     */
    public abstract static class BaseData {
    }
}
