package com.obdetro.react.views.hywebview.plugin;

/**
 * A native handler of page calls. One instance per view and handler name, made on the first call;
 * it needs a public no-arg constructor.
 */
public interface WebViewPlugin {

    void onAttach();

    void onDetach();

    /**
     * Handles one call; answer it through the context.
     */
    void handle(PluginCallContext callContext, String name);
}
