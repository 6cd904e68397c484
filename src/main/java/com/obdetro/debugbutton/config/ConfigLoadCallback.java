package com.obdetro.debugbutton.config;

/**
 * Told whether a project's debug-button config was loaded.
 */
public interface ConfigLoadCallback {
    void onSuccess();

    void onFailure(String errMsg);
}
