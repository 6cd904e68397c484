package com.obdetro.react.utils;

/**
 * The answer JavaScript gives to a call native code handed to it.
 */
public interface JsCallback<T> {

    void onResult(T result);
}
