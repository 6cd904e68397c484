package com.obdetro.react.views.hywebview.plugin;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Waits for the page's reply to a native request.
 */
public interface ResponseCallback {

    /**
     * The request was handed to the page.
     */
    void onSend();

    void onResponse(JsonNode responseData);
}
