// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import android.content.Context;

/**
 * The application-wide ReactContext of one React instance; native modules get this one.
 */
public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context base, String projectID) {
        super(base, projectID);
    }
}
