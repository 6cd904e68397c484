/*
 * Lets the app hold back non-essential OkHttp traffic. install adds an interceptor to the shared
 * client through HttpClientHolder. setTrafficBlocked flips a static flag and cancels running
 * calls, and intercept reads that flag for each request. A request counts as essential when it
 * carries the Essential-Request header with any value.
 */
package com.evsafen.sdk.network;

import com.evsafen.sdk.utils.HttpClientHolder;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TrafficControlInterceptor implements Interceptor {
    public static final String ESSENTIAL_REQUEST_HEADER = "Essential-Request";
    private static boolean trafficBlocked = false;

    public static void setTrafficBlocked(boolean blocked) {
        trafficBlocked = blocked;
        if (trafficBlocked) {
            // Only calls already running on the shared client's dispatcher are cancelled; calls
            // that reach intercept later are handled by the check there.
            for (Call call : HttpClientHolder.getClient().dispatcher().runningCalls()) {
                if (call.request().header(ESSENTIAL_REQUEST_HEADER) == null) {
                    call.cancel();
                }
            }
        }
    }

    public static void install() {
        HttpClientHolder.addCustomizer(builder -> builder.addInterceptor(new TrafficControlInterceptor()).build());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!trafficBlocked || request.header(ESSENTIAL_REQUEST_HEADER) != null) {
            return chain.proceed(request);
        }
        // A blocked request is held for 5 seconds and then failed with an IOException; it is never
        // forwarded, even if the block is lifted during the sleep.
        try {
            Thread.sleep(5000);
            throw new IOException("Network traffic control timeout after 5000 ms");
        } catch (InterruptedException e) {
            // Restores the interrupt status that sleep cleared, then reports the interruption as
            // an InterruptedIOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Network traffic control interrupted");
        }
    }
}
