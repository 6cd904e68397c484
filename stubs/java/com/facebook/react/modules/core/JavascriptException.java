// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.modules.core;

/**
 * A fatal JavaScript error reported to the host. The fork keeps the message, the JS stack and the
 * project in public fields.
 */
public class JavascriptException extends RuntimeException {

    public final String mMessage;
    public final String mStackTrace;
    public final String mProjectID;

    public JavascriptException(String message, String stackTrace, String projectID) {
        super(message);
        mMessage = message;
        mStackTrace = stackTrace;
        mProjectID = projectID;
    }
}
