/*
 * Adds five client headers to every request before passing it on: a fixed coordinate-system value,
 * plus the session id, pid, vid and Wi-Fi BSSID, each run through HeaderValueEncoder.
 */
package com.evsafen.sdk.network;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.info.SessionHolder;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.HeaderValueEncoder;
import com.evsafen.sdk.utils.NetworkTypeUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class WsHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // addHeader appends rather than replaces, so a request that already has one of these names
        // ends up with two values.
        return chain.proceed(chain.request().newBuilder().addHeader("ws_coordinate_system", "BD09").addHeader("ws_session_id", HeaderValueEncoder.encode(SessionHolder.getSessionId())).addHeader("ws_pid", HeaderValueEncoder.encode(GlobalEnv.getPid())).addHeader("ws_vid", HeaderValueEncoder.encode(GlobalEnv.getVid())).addHeader("ws_bssid", HeaderValueEncoder.encode(NetworkTypeUtils.getBssid(AppContextHolder.getContext()))).build());
    }
}
