package com.evsafen.sdk.utils;

import com.evsafen.sdk.http.OkHttpClientCustomizer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * The one shared OkHttpClient. It keeps every customizer and applies them in the order they were
 * added, each to a builder of the client the previous one returned. The client is built lazily and
 * rebuilt on the next getClient after a customizer is added.
 */
public class HttpClientHolder {

    private static final List<OkHttpClientCustomizer> customizers = new ArrayList<>();
    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient built = new OkHttpClient();
            for (OkHttpClientCustomizer customizer : customizers) {
                built = customizer.replace(built.newBuilder());
            }
            client = built;
        }
        return client;
    }

    /**
     * Adds a customizer; none replaces another.
     */
    public static synchronized void addCustomizer(OkHttpClientCustomizer customizer) {
        customizers.add(customizer);
        client = null;
    }
}
