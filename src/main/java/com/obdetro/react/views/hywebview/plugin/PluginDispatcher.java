package com.obdetro.react.views.hywebview.plugin;

import com.evsafen.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The handlers of one view by name: a page call goes to the plugin registered under its
 * handlerName, made and attached on its first call. A call no plugin takes is answered with
 * {@link #ERROR_NO_HANDLER}.
 */
public class PluginDispatcher {
    private static final String TAG = "PluginDispatcher";
    public static final int ERROR_NO_HANDLER = -10002;

    private final Map<String, Class> handlers = new HashMap<>();
    private final Map<String, WebViewPlugin> plugins = new HashMap<>();

    public synchronized void register(String name, Class handler) throws DuplicatedHandlerNameException {
        if (handlers.containsKey(name)) {
            throw new DuplicatedHandlerNameException(name);
        }
        handlers.put(name, handler);
    }

    public void dispatch(BridgeMessage message) {
        WebViewPlugin plugin = message.handlerName == null ? null : plugin(message.handlerName);
        PluginCallContext context = new PluginCallContext(message);
        if (plugin == null) {
            context.error(ERROR_NO_HANDLER, "no handler: " + message.handlerName, null);
            return;
        }
        plugin.handle(context, message.handlerName);
    }

    private synchronized WebViewPlugin plugin(String name) {
        WebViewPlugin plugin = plugins.get(name);
        Class handler = handlers.get(name);
        if (plugin == null && handler != null) {
            try {
                plugin = (WebViewPlugin) handler.newInstance();
            } catch (Exception e) {
                Logger.e(TAG, "cannot create handler " + name, e);
                return null;
            }
            plugin.onAttach();
            plugins.put(name, plugin);
        }
        return plugin;
    }

    /**
     * Detaches the plugins and forgets every handler.
     */
    public synchronized void clear() {
        for (WebViewPlugin plugin : plugins.values()) {
            plugin.onDetach();
        }
        plugins.clear();
        handlers.clear();
    }
}
