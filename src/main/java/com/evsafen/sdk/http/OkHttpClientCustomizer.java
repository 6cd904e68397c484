package com.evsafen.sdk.http;

import okhttp3.OkHttpClient;

/**
 * The implementation builds and returns the client, so it decides what the builder produces.
 */
public interface OkHttpClientCustomizer {
    /**
     * Allows the OkHttpClient.Builder instance to be customized.
     *
     * @param builder The OkHttpClient.Builder instance that will be used to create the client.
     * @return The OkHttpClient that should be used.
     */
    OkHttpClient replace(OkHttpClient.Builder builder);
}
