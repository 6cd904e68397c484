/*
 * Hosts web pages in a React Native view and connects them to native handlers through a JavaScript
 * bridge. The constructor sets the WebView options, installs BridgeWebViewClient and
 * BridgeChromeClient, and builds the bridge. Page start, progress and finish callbacks drive
 * JsInjector, a state machine (idle, url set, loading, prompted, ready) that injects the bridge
 * script only into pages whose host matches the first http URL loaded. Bridge messages arrive
 * through _js2android or through prompt() and reach WebViewBridgeApi only while the injector is
 * not idle. Load, progress and error events go to React through HyWebViewManager.dispatchEvent,
 * and onHostDestroy tears the view down.
 */
package com.obdetro.react.views.hywebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.webview.events.TopLoadingErrorEvent;
import com.facebook.react.views.webview.events.TopLoadingFinishEvent;
import com.facebook.react.views.webview.events.TopLoadingStartEvent;
import com.facebook.react.views.webview.events.TopProgressChangeEvent;
import com.obdetro.react.utils.JsCallback;
import com.obdetro.react.views.hywebview.bridge.WebViewBridge;
import com.obdetro.react.views.hywebview.bridge.WebViewBridgeApi;
import com.obdetro.react.views.hywebview.chooser.ImageChooserHelper;
import com.obdetro.react.views.hywebview.plugin.DuplicatedHandlerNameException;
import com.obdetro.react.views.hywebview.plugin.PluginDispatcher;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.info.MonitorUtils;
import com.evsafen.sdk.utils.ActivityHolder;
import com.evsafen.sdk.utils.FileHelper;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MimeTypes;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class BridgeWebView extends WebView implements LifecycleEventListener {

    private static final String TAG = "HyWebView";

    /**
     * Asset whose text becomes the bridge script. readAssetText reads it once in initBridge, and
     * JsInjector splices it into every injection and ready check.
     */
    private static final String BRIDGE_ASSET_NAME = "android-bridge@19f17717dcabe6dfbdf0b81064c0dddd.js";

    /**
     * 1024 * 1024 * 8 = 8,388,608 bytes, passed to setAppCacheMaxSize.
     */
    private final static int APP_CACHE_MAX_SIZE = 1024 * 1024 * 8;
    private JsInjector jsInjector;
    /**
     * Created in initBridge as a ConcurrentHashMap. putCallback with an id already present
     * replaces the earlier callback, and removeCallback returns null for an unknown id.
     */
    private Map<String, JsCallback<ReadableMap>> pendingCallbacks;

    /**
     * When true, onDetachedFromWindow stores the scroll Y under host plus path, and onPageFinished
     * scrolls back to the stored value.
     */
    private boolean saveOffset = false;
    /**
     * Runs after every page that finishes without a load error, wrapped in a function by
     * injectUserScript; null or empty skips it.
     */
    @Nullable
    private String injectedJavaScript;


    private WebViewBridgeApi bridge;
    private PluginDispatcher handlerRegistry;

    /**
     * Set from the first loadUrl or postUrl whose URL starts with "http" (which covers https) and
     * never replaced after that. Its host is the only host JsInjector accepts. The javascript: and
     * about:blank loads made by this class never set it.
     */
    private String initialUrl;

    /**
     * Extensions for which a response served from ResWizard gets a CORS header. urlMatchesSuffix
     * matches them against the end of the URL or the text just before a ? or #.
     */
    private static List<String> ASSET_EXTENSIONS = new ArrayList<>();

    private ImageChooserHelper fileChooserHelper = new ImageChooserHelper();

    static {
        ASSET_EXTENSIONS.add("svg");
        ASSET_EXTENSIONS.add("svgz");
        ASSET_EXTENSIONS.add("eot");
        ASSET_EXTENSIONS.add("woff");
        ASSET_EXTENSIONS.add("ttf");
    }


    /**
     * fileChooserHelper is set up before anything can open a chooser. initBridge runs after both
     * clients are installed, and the clients check getJsInjector for null before calling it. The
     * overridden setWebChromeClient also records the client in chromeClient for destroyWebView.
     */
    public BridgeWebView(ThemedReactContext context) {
        super(context);
        fileChooserHelper.init(context);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        getSettings().setUseWideViewPort(true);
        getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setSavePassword(false);
        getSettings().setSupportZoom(true);
        getSettings().setAppCacheMaxSize(APP_CACHE_MAX_SIZE);
        getSettings().setAllowFileAccess(true);
        getSettings().setAppCacheEnabled(true);
        // Below API 19 the database path is set explicitly to the files directory plus
        // "/databases/".
        if (Build.VERSION.SDK_INT < 19) {
            getSettings().setDatabasePath(getContext().getFilesDir().getPath() + "/databases/");
        }
        // The app cache path is set only when a cache directory exists.
        if (getContext().getCacheDir() != null) {
            String appCachePath = context.getCacheDir().getAbsolutePath();
            getSettings().setAppCachePath(appCachePath);
        }

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setGeolocationEnabled(true);

        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setJavaScriptEnabled(true);

        setWebViewClient(new BridgeWebViewClient());
        setWebChromeClient(new BridgeChromeClient());

        initBridge();
        // 支持远程调试
        if (!GlobalEnv.isProduct()) {
            if (Build.VERSION.SDK_INT >= 19) {
                setWebContentsDebuggingEnabled(true);
            } else {
                Toast.makeText(getContext(), "Lower than Android 4.4\nWebView do NOT support debug in chrome!!!", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * The page load starts first, and then the first http URL is recorded. A later http load, for
     * example a second page on another host, leaves initialUrl at the first host.
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        if (TextUtils.isEmpty(initialUrl) && url.startsWith("http")) {
            initialUrl = url;
        }
    }

    /**
     * POST loads follow the same rule as loadUrl for recording the first http URL.
     */
    @Override
    public void postUrl(String url, byte[] postData) {
        super.postUrl(url, postData);
        if (TextUtils.isEmpty(initialUrl) && url.startsWith("http")) {
            initialUrl = url;
        }
    }

    /**
     * Reads the asset line by line and adds "\n" after each line, so non-empty text always ends in
     * a newline. Any exception is logged and gives "", which JsInjector then injects as an empty
     * script. The finally block closes the reader on both paths.
     */
    private String readAssetText(Context context, String assetName) {
        BufferedReader reader = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = context.getResources().getAssets().open(assetName);
            reader = new BufferedReader(new InputStreamReader(json));
            String str;
            while ((str = reader.readLine()) != null) {
                buf.append(str).append("\n");
            }
            return buf.toString();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            FileHelper.closeQuietly(reader);
        }
        return "";
    }

    public void setSaveOffset(boolean saveOffset) {
        this.saveOffset = saveOffset;
    }

    public JsInjector getJsInjector() {
        return jsInjector;
    }

    /**
     * The registry is built before the bridge because WebViewBridge takes it in its constructor.
     * The window.WebViewJavascriptBridge interface is added only on API 17 and above. Below that,
     * bridge messages arrive only through onJsPrompt.
     */
    private void initBridge() {
        pendingCallbacks = new ConcurrentHashMap<>();
        handlerRegistry = new PluginDispatcher();
        bridge = new WebViewBridge(handlerRegistry);
        if (Build.VERSION.SDK_INT >= 17) {
            addJavascriptInterface(new JsBridgeInterface(bridge, this), "WebViewJavascriptBridge");
        }
        String bridgeScript = readAssetText(getContext(), BRIDGE_ASSET_NAME);
        jsInjector = new JsInjector(bridge, bridgeScript, this);
    }

    /**
     * Delegates to PluginDispatcher; per the signature, a name that is already registered throws
     * DuplicatedHandlerNameException.
     */
    public void registerHandler(String handlerName, Class handler)
            throws DuplicatedHandlerNameException {
        handlerRegistry.register(handlerName, handler);
    }

    public void putCallback(String id, JsCallback<ReadableMap> callback) {
        pendingCallbacks.put(id, callback);
    }

    public JsCallback<ReadableMap> removeCallback(String id) {
        return pendingCallbacks.remove(id);
    }

    /**
     * Object exposed to pages as WebViewJavascriptBridge. The WebView calls its annotated method
     * on a background thread rather than the UI thread, which is why JsInjector.state is volatile.
     */
    private static class JsBridgeInterface {
        private WebViewBridgeApi bridge;
        private WebView webView;

        public JsBridgeInterface(WebViewBridgeApi bridge, WebView webView) {
            this.bridge = bridge;
            this.webView = webView;
        }

        /**
         * The cast holds because initBridge only ever constructs this with the BridgeWebView
         * itself.
         */
        @JavascriptInterface
        public void _js2android(String msg) {
            // Handled as on the prompt path: pages of other hosts are not heard.
            ((BridgeWebView) webView).getJsInjector().handleJsMessage("__bridge__", msg);
        }
    }


    /**
     * Records the client so destroyWebView can reach BridgeChromeClient. destroyWebView's own call
     * with null clears the record.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        chromeClient = client;
    }

    private WebChromeClient chromeClient;

    /**
     * Resume, pause, start and stop are no-ops; only onHostDestroy acts.
     */
    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    /**
     * Injects the bridge script into the page and tracks whether the page reports the bridge as ready.
     */
    private static class JsInjector {
        private WebViewBridgeApi bridge;
        private BridgeWebView webView;
        private String script;

        /**
         * The state values are ordered, and checks such as state > STATE_IDLE and state <=
         * STATE_PROMPTED depend on that order. An allowed page start moves the state from idle to
         * url set. A progress tick then issues a check and moves it to loading. A finish that
         * arrives while the check is pending gives prompted, and a confirmed or injected script
         * gives ready.
         */
        private final int STATE_IDLE = 0;
        private final int STATE_URL_SET = 1;
        private final int STATE_LOADING = 2;
        private final int STATE_PROMPTED = 3;
        private final int STATE_READY = 4;
        /**
         * Written from UI-thread callbacks and read from the JavaScript interface thread.
         */
        private volatile int state = STATE_IDLE;

        /**
         * Page URL without its query and fragment, with backslashes and single quotes escaped so
         * it fits inside '...' in the generated scripts.
         */
        private String pageUrl;

        private static final String BRIDGE_READY_PROMPT = "__WebViewJavascriptBridgeReady__";
        private static final String BRIDGE_READY_MARKER = "__jsbridgeready__";
        private static final String HYBRID_FLAG = "RNXWebViewHybrid";

        /**
         * JavaScript that takes the shortest non-space prefix of location.href before the first ?,
         * # or end, then decodes it. A location ending in /p?a=1#b yields the text up to /p.
         */
        private static final String LOCATION_SCRIPT = "decodeURI(location.href.match(/(\\S+?)(\\?|#|$)/)[1])";
        private final boolean supportsEvaluateJs = Build.VERSION.SDK_INT >= 19;

        public JsInjector(WebViewBridgeApi bridge, String script, BridgeWebView webView) {
            this.bridge = bridge;
            this.script = script;
            this.webView = webView;
        }

        /**
         * Below API 19: a javascript: URL that runs the bridge script, sets the hybrid flag, and
         * stores in the ready global whether the page location equals pageUrl. checkReady appends
         * a prompt() that sends that global back.
         */
        private String buildLoadScript() {
            StringBuilder builder = new StringBuilder();
            builder.append("javascript:").append(script).append(";")
                    .append(HYBRID_FLAG).append("=true").append(";")
                    .append(BRIDGE_READY_PROMPT).append("=(")
                    .append(LOCATION_SCRIPT).append("===decodeURI('")
                    .append(pageUrl).append("'))");
            return builder.toString();
        }

        /**
         * API 19 and above: runs the same steps inside a function that returns the comparison.
         * evaluateJavascript passes the result as JSON text, "true" or "false". The -1 passed to
         * onCheckResult marks a check result rather than a progress value.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void evaluateReadyCheck() {
            StringBuilder builder = new StringBuilder();
            builder.append(";(function(){").append(script).append(";")
                    .append(HYBRID_FLAG).append("=true;")
                    .append("return ").append(BRIDGE_READY_PROMPT).append("=(")
                    .append(LOCATION_SCRIPT).append("===decodeURI('")
                    .append(pageUrl).append("'))")
                    .append("})()");
            webView.evaluateJavascript(builder.toString(),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            onCheckResult(-1, s);
                        }
                    });
        }

        /**
         * The state is set to loading before the check is issued, so progress ticks that arrive
         * while it is outstanding do not issue another check.
         */
        private void checkReady() {
            state = STATE_LOADING;
            if (supportsEvaluateJs) {
                evaluateReadyCheck();
            } else {
                // The prompt's message is the ready global ("true" or "false") and its default
                // value is the marker. onJsPrompt passes them as (type, msg) to handleJsMessage,
                // which routes them to onReadyResult.
                webView.loadUrl(buildLoadScript() + ";void(prompt("
                        + BRIDGE_READY_PROMPT + ",'" + BRIDGE_READY_MARKER + "'))");
            }
        }
        /**
         * Handles both progress ticks (progress >= 0) and check results (-1). Synchronized because
         * the evaluateJavascript callback and progress ticks both change state. Trace: an allowed
         * start gives url set; progress 10 issues a check and gives loading; progress 50 does
         * nothing. A "false" result while loading returns to url set, so the next tick checks
         * again. If the page finished first (prompted), "false" injects the script instead.
         */
        private synchronized void onCheckResult(int progress, String readyResult) {
            // A late result after a page of another host started (idle) changes nothing.
            if (state > STATE_IDLE && state <= STATE_PROMPTED) {
                if (progress > -1) { // still loading
                    if (state != STATE_LOADING) {
                        checkReady();
                    }
                } else if("true".equals(readyResult)) {
                    state = STATE_READY;
                } else if (state == STATE_PROMPTED) {
                    // the page has loaded and its location is not the started url: inject once.
                    webView.loadUrl("javascript:" + script);
                    state = STATE_READY;
                } else {
                    // check again at the next progress; a page that loads first gets the script then.
                    state = STATE_URL_SET;
                }
            }
        }


        // Only the host of the page the app itself loaded gets the bridge.
        private boolean isAllowedHost(String host) {
            // Returns false while initialUrl is null, so no page gets the bridge before the first
            // http load.
            return webView.initialUrl != null && TextUtils.equals(host, Uri.parse(webView.initialUrl).getHost());
        }

        /**
         * Called from onPageStarted for every page start. A disallowed host sets the state to
         * idle, which blocks both injection and bridge messages until an allowed page starts.
         */
        public void onUrlChanged(String url) {
            if (!isAllowedHost(Uri.parse(url).getHost())) {
                state = STATE_IDLE;
                return;
            }
            state = STATE_URL_SET;
            // strip query and fragment; escaped for the scripts' single-quoted literal
            pageUrl = url.replaceFirst("(?:\\?|#).+$", "").replace("\\", "\\\\").replace("'", "\\'");
        }

        /**
         * Ticks are ignored while idle, so pages on other hosts never trigger a check.
         */
        public void onProgress(int progress) {
            if (state > STATE_IDLE)
                onCheckResult(progress, null);
        }

        /**
         * In url set no check is pending, so the script is injected at once. In loading, a check
         * is outstanding and its result decides, so the state moves to prompted. Idle and ready do
         * nothing.
         */
        public void onPageLoaded() {
            if (state == STATE_URL_SET) {
                webView.loadUrl("javascript:" + script);
                state = STATE_READY;
            } else if (state == STATE_LOADING) {
                state = STATE_PROMPTED;
            }
        }

        /**
         * Returning true for either bridge type makes onJsPrompt confirm the prompt and skip the
         * default dialog. Any other type returns false and the prompt is handled normally. The
         * "__jsbridgeready__" literal equals BRIDGE_READY_MARKER.
         */
        public boolean handleJsMessage(String type, String msg) {
            if ("__bridge__".equals(type)) {
                // Pages of other hosts (state idle) get no answer.
                if (state != STATE_IDLE) {
                    bridge.handleJsMessage(webView, msg);
                }
                return true;
            } else if ("__jsbridgeready__".equals(type)) {
                onReadyResult(msg);
                return true;
            }
            return false;
        }

        /**
         * The below-API-19 counterpart of the result half of onCheckResult. Null results and idle
         * pages are ignored. "true" gives ready; otherwise prompted injects the script.
         */
        private void onReadyResult(String result) {
            if (result == null || state <= STATE_IDLE)
                return;

            if (result.equals("true")) {
                state = STATE_READY;
            } else if (state == STATE_PROMPTED) {
                webView.loadUrl("javascript:" + script);
                state = STATE_READY;
            }
            if (state != STATE_READY) {
                // check again at the next progress, as onCheckResult does.
                state = STATE_URL_SET;
            }
        }
    }

    @Override
    public void onHostStart() {

    }

    /**
     * The offset key is host plus path, the same key onPageFinished reads. A URL that cannot be
     * parsed skips saving.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (saveOffset) {
            try {
                URL url = new URL(getUrl());
                HyWebViewManager.updateLocationCache(url.getHost() + url.getPath(), getScrollY());
            } catch (MalformedURLException e) {
            }
        }
    }

    @Override
    public void onHostStop() {

    }

    /**
     * Host destruction is the only lifecycle event that acts on this view.
     */
    @Override
    public void onHostDestroy() {
        destroyWebView();
    }

    /**
     * Static, so it reaches view state only through the WebView argument cast to BridgeWebView.
     */
    private static class BridgeWebViewClient extends WebViewClient {

        /**
         * Reset on each page start and set by onReceivedError. It suppresses the user script and
         * the extra finish event in onPageFinished, and makes payloads report loading as false.
         */
        private boolean hasError = false;


        /**
         * Reports the SSL error reason, URL and certificate text to monitoring ("null" when there
         * is no error object), then defers to the default handling, which cancels the load.
         */
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            String msg = null;
            if(sslError != null) {
                msg = "reason=" + sslError.getPrimaryError() + " url=" + sslError.getUrl() + " url="
                        + (sslError.getCertificate() != null ? sslError.getCertificate().toString() : "");
            }
            MonitorUtils.reportException("hywebview", "ssl_error", msg == null ? "null" : msg);
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }

        /**
         * The user script and finish event are skipped after an error because onReceivedError
         * already sent a finish event. The injector is told in every case so its state machine
         * advances. Scroll restore runs only with saveOffset and a stored offset.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            BridgeWebView webView = (BridgeWebView) view;
            if (!hasError) {
                webView.injectUserScript();
                dispatchLoadingFinish(view, url);
            }
            if (webView.getJsInjector() != null) {
                webView.getJsInjector().onPageLoaded();
            }
            try {
                if(webView.saveOffset) {
                    URL urlObject = new URL(url);
                    Object offset = HyWebViewManager.getLocationCache(urlObject.getHost() + urlObject.getPath());
                    if (offset != null) {
                        view.scrollTo(0, (Integer) offset);
                    }
                }
            } catch (MalformedURLException e) {
            }
        }

        /**
         * hasError is cleared before the payload is built, so the start event reports loading for
         * the new page. The injector is told about the new URL before any progress tick for this
         * page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            hasError = false;
            if (((BridgeWebView) view).getJsInjector() != null) {
                ((BridgeWebView) view).getJsInjector().onUrlChanged(url);
            }
            HyWebViewManager.dispatchEvent(
                    view,
                    new TopLoadingStartEvent(
                            view.getId(),
                            SystemClock.nanoTime(),
                            buildEventPayload(view, url)));
        }

        /**
         * hasError is set first so both payloads report loading as false. A finish event is sent
         * before the error event, which adds the code and description.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            hasError = true;
            dispatchLoadingFinish(view, failingUrl);
            WritableMap eventData = buildEventPayload(view, failingUrl);
            eventData.putDouble("code", errorCode);
            eventData.putString("description", description);
            HyWebViewManager.dispatchEvent(
                    view,
                    new TopLoadingErrorEvent(view.getId(), SystemClock.nanoTime(), eventData));
        }

        private void dispatchLoadingFinish(WebView view, String url) {
            HyWebViewManager.dispatchEvent(
                    view,
                    new TopLoadingFinishEvent(view.getId(), SystemClock.nanoTime(), buildEventPayload(view, url)));
        }

        /**
         * Every history update also sends a loading-start event with the current payload.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            HyWebViewManager.dispatchEvent(
                    view,
                    new TopLoadingStartEvent(view.getId(), SystemClock.nanoTime(), buildEventPayload(view, url)));
        }

        /**
         * loading is true only when there is no error and progress is not 100. Progress 70 without
         * an error gives true; after an error it gives false.
         */
        private WritableMap buildEventPayload(WebView webView, @Nullable String url) {
            WritableMap map = Arguments.createMap();
            map.putDouble("target", webView.getId());
            map.putString("url", url);
            map.putBoolean("loading", !hasError && webView.getProgress() != 100);
            map.putString("title", webView.getTitle());
            map.putBoolean("canGoBack", webView.canGoBack());
            map.putBoolean("canGoForward", webView.canGoForward());
            return map;
        }

        /**
         * Serves the URL from ResWizard when it returns a stream, with a MIME type derived from
         * the URL and UTF-8 encoding. On API 21 and above, asset-extension URLs also get
         * Access-Control-Allow-Origin: *. Otherwise the request goes through default loading.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Logger.d(TAG, "shouldInterceptRequest: " + url);
            if (Uri.parse(url) == null) {
                Logger.e(TAG, "Cannot parse url " + url);

            } else {
                InputStream in = ResWizard.getInstance().openResource(url);
                if (in != null) {
                    Logger.d(TAG, "Get resource from qp pacakge: " + url);
                    WebResourceResponse response = new WebResourceResponse(MimeTypes.getMimeType(url), "UTF-8", in);
                    if(Build.VERSION.SDK_INT >= 21 && hasAssetExtension(url)) {
                        Logger.d(TAG, "Add header Access-Control-Allow-Origin" + url);
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Access-Control-Allow-Origin", "*");
                        response.setResponseHeaders(headers);
                    }
                    return response;
                }
            }
            return super.shouldInterceptRequest(view, url);

        }

    }


    /**
     * Inner rather than static because the file chooser methods use the outer view's
     * fileChooserHelper.
     */
    private class BridgeChromeClient extends WebChromeClient {
        /**
         * Only the latest alert, confirm or beforeunload result and the latest unhandled prompt
         * are kept. destroyWebView confirms them.
         */
        private JsResult pendingAlert = null;
        private JsPromptResult pendingPrompt = null;


        /**
         * Grants geolocation to every origin for this request only; false means the grant is not
         * retained.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }

        /**
         * The injector is notified before the event so a ready check can start on this tick.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            if (((BridgeWebView) view).getJsInjector() != null) {
                ((BridgeWebView) view).getJsInjector().onProgress(progress);
            }
            HyWebViewManager.dispatchEvent(
                    view,
                    new TopProgressChangeEvent(
                            view.getId(),
                            SystemClock.nanoTime(),
                            progress));

        }

        /**
         * Bridge prompts are confirmed here. Other prompts are recorded as pending and handled by
         * the default behaviour.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            boolean processed = false;
            if (((BridgeWebView) view).getJsInjector() != null
                    && ((BridgeWebView) view).getJsInjector().handleJsMessage(defaultValue, message)) {
                result.confirm();
                processed = true;
            } else {
                pendingPrompt = result;
                processed = super.onJsPrompt(view, url, message, defaultValue, result);
            }
            return processed;
        }

        /**
         * Shows a native dialog on the top activity. OK confirms and back-cancel cancels. With no
         * usable activity, the default handling is used.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            boolean processed = false;
            Activity act = ActivityHolder.getTopActivity();
            if (act != null && !act.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        result.confirm();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        result.cancel();
                    }
                });
                pendingAlert = result;
                builder.setCancelable(true);
                builder.create();
                builder.show();
                processed = true;
            } else {
                processed = super.onJsAlert(view, url, message, result);
            }
            return processed;
        }

        /**
         * Same as onJsAlert plus a Cancel button that cancels the result.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            boolean processed = false;
            Activity act = ActivityHolder.getTopActivity();
            if (act != null && !act.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        result.confirm();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        result.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        result.cancel();
                    }
                });
                pendingAlert = result;
                builder.setCancelable(true);
                builder.create();
                builder.show();
                processed = true;
            } else {
                processed = super.onJsConfirm(view, url, message, result);
            }
            return processed;
        }

        /**
         * Records the result so destroyWebView can confirm it, then uses the default handling.
         */
        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message,
                                        JsResult result) {
            pendingAlert = result;
            boolean processed = super.onJsBeforeUnload(view, url, message, result);
            return processed;
        }


        /**
         * Confirms whatever results were recorded, whether or not a dialog already answered them.
         */
        public void confirmPendingDialogs() {
            if (pendingPrompt != null) {
                pendingPrompt.confirm();
            }
            if (pendingAlert != null) {
                pendingAlert.confirm();
            }
        }

        /**
         * All three of these methods open the image chooser and ignore the accept type and capture
         * arguments.
         */
        public void handleFileChooser(ValueCallback<Uri> callback) {
            fileChooserHelper.chooseImage(callback);
        }

        public void handleFileChooserWithType(ValueCallback valueCallback, String acceptType) {
            fileChooserHelper.chooseImage(valueCallback);
        }

        public void handleFileChooserWithCapture(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            fileChooserHelper.chooseImage(valueCallback);
        }

        /**
         * Returning true tells the WebView that filePathCallback will be called, here by
         * chooseImages.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            fileChooserHelper.chooseImages(filePathCallback);
            return true;
        }



    }

    /**
     * Wraps the script in a function so its local variables do not reach page globals. Skipped
     * when JavaScript is disabled or the script is empty.
     */
    public void injectUserScript() {
        if (getSettings().getJavaScriptEnabled() && !TextUtils.isEmpty(injectedJavaScript)) {
            loadUrl("javascript:(function() {\n" + injectedJavaScript + ";\n})();");
        }
    }

    public void setInjectedJavaScript(@Nullable String injectedJavaScript) {
        this.injectedJavaScript = injectedJavaScript;
    }

    /**
     * Loads a blank page first, then confirms pending dialogs so blocked page scripts return. Next
     * it detaches both clients (which also clears chromeClient), clears the handler registry, and
     * finally destroys the WebView.
     */
    public void destroyWebView() {
        loadUrl("about:blank");
        if (chromeClient != null && chromeClient instanceof BridgeChromeClient) {
            ((BridgeChromeClient) chromeClient).confirmPendingDialogs();
        }
        setWebViewClient(null);
        setWebChromeClient(null);
        handlerRegistry.clear();
        destroy();
    }

    /**
     * Example: a URL ending in font.woff?v=2 contains "woff?" and returns true, while one ending
     * in .png returns false.
     */
    public static boolean hasAssetExtension(String url) {
        for (String ext: ASSET_EXTENSIONS) {
            if (urlMatchesSuffix(url, ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断一个url是否以某种字符串结尾，该方法会自动忽略掉url后面#和？后面的内容
     * @param url url
     * @param suffix 字符串
     * @return true表明该url以suffix结尾，反之则不然
     */
    public static boolean urlMatchesSuffix(String url, String suffix) {
        // This is a substring test. A URL ending in a.ttf, or containing "ttf?" or "ttf#"
        // anywhere, matches the suffix "ttf".
        return (url.endsWith(suffix)
                || url.contains(suffix + "?")
                || url.contains(suffix + "#"));
    }

    /**
     * For URLs starting with "http", returns the text between the first "//" and the next "/". A
     * URL ending in h:8080/p gives "h:8080", with the port kept. Other URLs give the text before
     * the first "/". A null URL or a missing "//" throws inside the try and gives "".
     */
    public static String extractHost(String url) {
        String host = "";
        try {
            if(url.startsWith("http")) {
                host = url.split("//")[1].split("/")[0];
            } else {
                host = url.split("/")[0];
            }
        } catch (Throwable ignored) {

        }
        return host;
    }

}
