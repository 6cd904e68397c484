/*
 * Adds the device location to telemetry and HTTP traffic at application start. The location
 * fetcher is registered for activity lifecycle callbacks. A UE log decorator writes the current
 * location string under "gps". An OkHttp customizer adds an interceptor that sends the same
 * string, encoded, in a "ws_gps" header.
 */
package com.evsafen.sdk;

import android.app.Application;

import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.info.LocationFetcher;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.utils.HeaderValueEncoder;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.application.ApplicationInit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsSdkInitHelper {

    @ApplicationInit
    public static void initGpsReporting(Application app) {
        app.registerActivityLifecycleCallbacks(LocationFetcher.getInstance(app));
        UELogger.addJsonDecorator(new UELogger.JsonDecorator() {
            @Override
            public void decorate(JSONObject jsonObject) {
                // A JSONException is swallowed, so the log entry is still sent, just without the
                // gps field.
                try {
                    jsonObject.put("gps", LocationFetcher.getLocationString());
                } catch (JSONException e) {
                }
            }
        });
        HttpClientHolder.addCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The location is read again on every request, so the header carries the
                        // latest value; the request is rebuilt because OkHttp requests cannot be
                        // changed in place.
                        return chain.proceed(chain.request().newBuilder().addHeader("ws_gps", HeaderValueEncoder.encode(LocationFetcher.getLocationString()))
                                .build());
                    }
                }).build();
            }
        });
    }

}
