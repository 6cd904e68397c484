package com.obdetro.react.views.hywebview;

import android.webkit.WebView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.views.webview.events.TopLoadingErrorEvent;
import com.facebook.react.views.webview.events.TopLoadingFinishEvent;
import com.facebook.react.views.webview.events.TopLoadingStartEvent;
import com.facebook.react.views.webview.events.TopProgressChangeEvent;
import com.obdetro.react.utils.JsCallback;
import com.obdetro.react.views.hywebview.plugin.DuplicatedHandlerNameException;
import com.obdetro.react.views.hywebview.plugin.WebViewCallbackPlugin;
import com.evsafen.sdk.utils.ThreadUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * View manager of the hybrid WebView (BridgeWebView): creates it, takes its props, sends its page
 * events to JS and keeps the scroll position of each page (host + path). Page calls of a handler
 * name JS registered go to JS as RNXWebViewCallback; JS answers them with invokeCallback.
 */
public class HyWebViewManager extends SimpleViewManager<BridgeWebView> {

    private static final String REACT_CLASS = "RNXHyWebView";

    private static final Map<String, Integer> locationCache = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected BridgeWebView createViewInstance(ThemedReactContext reactContext) {
        BridgeWebView view = new BridgeWebView(reactContext);
        reactContext.addLifecycleEventListener(view);
        return view;
    }

    @ReactProp(name = "url")
    public void setUrl(BridgeWebView view, String url) {
        if (url != null) {
            view.loadUrl(url);
        }
    }

    @ReactProp(name = "injectedJavaScript")
    public void setInjectedJavaScript(BridgeWebView view, String injectedJavaScript) {
        view.setInjectedJavaScript(injectedJavaScript);
    }

    @ReactProp(name = "saveOffset")
    public void setSaveOffset(BridgeWebView view, boolean saveOffset) {
        view.setSaveOffset(saveOffset);
    }

    /**
     * Page calls of this handler name on the view go to JS as RNXWebViewCallback. Rejects a name
     * registered twice, and a view that is unknown or gone.
     */
    @ReactMethod
    public void registerHandler(final int reactTag, final String handlerName, final Promise promise) {
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    resolveView(reactTag).registerHandler(handlerName, WebViewCallbackPlugin.class);
                    promise.resolve(null);
                } catch (DuplicatedHandlerNameException e) {
                    promise.reject("duplicated_handler", e.getMessage());
                } catch (IllegalViewOperationException e) {
                    promise.reject("no_view", e.getMessage());
                }
            }
        });
    }

    /**
     * JS's answer to an RNXWebViewCallback: a numeric non-zero errorCode answers the page with an
     * error, anything else with success. Unknown or spent callbacks, and views that are gone, are
     * ignored.
     */
    @ReactMethod
    public void invokeCallback(final int reactTag, final String callbackId, final ReadableMap result) {
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                JsCallback<ReadableMap> callback;
                try {
                    callback = resolveView(reactTag).removeCallback(callbackId);
                } catch (IllegalViewOperationException e) {
                    return;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    private BridgeWebView resolveView(int reactTag) {
        return (BridgeWebView) getReactApplicationContext().getNativeModule(UIManagerModule.class).resolveView(reactTag);
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.of(
                TopLoadingStartEvent.EVENT_NAME, MapBuilder.of("registrationName", "onLoadingStart"),
                TopLoadingFinishEvent.EVENT_NAME, MapBuilder.of("registrationName", "onLoadingFinish"),
                TopLoadingErrorEvent.EVENT_NAME, MapBuilder.of("registrationName", "onLoadingError"),
                TopProgressChangeEvent.EVENT_NAME, MapBuilder.of("registrationName", "onProgressChange"));
    }

    @Override
    public void onDropViewInstance(BridgeWebView view) {
        super.onDropViewInstance(view);
        ((ThemedReactContext) view.getContext()).removeLifecycleEventListener(view);
        view.destroyWebView();
    }

    /**
     * Sends a page event of the view to JS.
     */
    static void dispatchEvent(WebView view, Event event) {
        UIManagerModule uiManager = ((ReactContext) view.getContext()).getNativeModule(UIManagerModule.class);
        if (uiManager != null) {
            uiManager.getEventDispatcher().dispatchEvent(event);
        }
    }

    static Integer getLocationCache(String key) {
        return locationCache.get(key);
    }

    static void updateLocationCache(String key, int scrollY) {
        locationCache.put(key, scrollY);
    }
}
