package com.obdetro.react.common.exception;

/**
 * Error codes a native module rejects a JS promise with; the code is the constant's name.
 */
public enum ErrorType {
    PARAM_NULL,
    PARAM_INVALID,
    EXCEPTION,
    REMOTE_SERVICE_UNAVAILABLE;

    public String getCode() {
        return name();
    }
}
