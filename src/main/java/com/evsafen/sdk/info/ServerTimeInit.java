/*
 * At application start, connects server-time syncing to foreground changes and starts the first
 * request. It also adds a decorator that stamps each decorated log with the formatted current
 * server-time estimate.
 */
package com.evsafen.sdk.info;

import android.app.Application;

import com.evsafen.sdk.cutandroll.CutAndRollManager;
import com.evsafen.standardwormpex.application.ApplicationInit;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeInit {
    @ApplicationInit
    public static void init(Application context) {
        ServerTimeRequester.getInstance().registerLifecycleListener();
        ServerTimeRequester.getInstance().requestServerTimeIfIdle();
        // addJsonDecorator throws unless UELogger.init has already run. A JSONException here only
        // leaves the field out of that log.
        UELogger.addJsonDecorator(new UELogger.JsonDecorator() {
            @Override
            public void decorate(JSONObject jsonObject) {
                try {
                    jsonObject.put("server_time", CutAndRollManager.formatTime(ServerTimeHolder.getServerTime()));
                } catch (JSONException e) {
                }
            }
        });
    }
}
