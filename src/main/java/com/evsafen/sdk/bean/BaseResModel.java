package com.evsafen.sdk.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The common reply of the app's servers: {"ret", "status", "msg", "wtid", "data"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResModel<T> {
    public boolean ret;
    public int status;
    public String msg;
    public String wtid;
    public T data;
}
