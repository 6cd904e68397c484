/*
 * Tests the hybrid WebView that the view manager builds for the UIManager name "RNXHyWebView",
 * registered under tag 7 with a page URL already set. Each test plays the WebView's part by
 * calling the view's WebViewClient and WebChromeClient callbacks, and plays the page's part by
 * calling the "WebViewJavascriptBridge" interface. Results are read back from the shadow's last
 * loaded URL or evaluated script, and from the JS calls the ReactTestHost records. Manager
 * commands and bridge sends post their work to the main looper, so tests idle it before asserting.
 * Messages to the page arrive as javascript: URLs, and pageMessage parses them.
 */
package com.obdetro.react.views.hywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evsafen.sdk.utils.ActivityCallbacks;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.fasterxml.jackson.databind.JsonNode;
import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.obdetro.react.views.hywebview.bridge.WebViewBridge;
import com.obdetro.react.views.hywebview.plugin.PluginDispatcher;
import com.obdetro.react.views.hywebview.plugin.ResponseCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The hybrid WebView as JS builds it through its view manager. Robolectric's WebView runs no page:
 * the tests drive the clients' callbacks and the bridge object as the WebView and the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HyWebViewTest {
    /**
     * Every message to the page is loaded as this prefix, a JSON string in single quotes, and a
     * closing "')"; pageMessage strips both ends.
     */
    private static final String PREFIX = "javascript:WebViewJavascriptBridge._android2js('";
    /**
     * The React tag of the view under test: events and emits carry it, and TAG + 1 names a tag
     * with no view.
     */
    private static final int TAG = 7;

    /**
     * The same manager instance is handed to the host's UIManager, so prop setters and commands
     * called here act on the views that UIManager created.
     */
    private final HyWebViewManager manager = new HyWebViewManager();
    private ReactTestHost host;
    private BridgeWebView view;

    @Before
    public void setUp() {
        host = new ReactTestHost(manager);
        // Creating the view through the UIManager registers it under TAG, which is how
        // registerHandler and invokeCallback find it by tag.
        view = (BridgeWebView) host.uiManager.createView(TAG, "RNXHyWebView");
        manager.setUrl(view, "https://shop.example/index.html");
    }

    /**
     * Runs the tasks queued on the main looper; work posted by manager commands and bridge sends
     * reaches the view or page only then.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewClient client() {
        return shadowOf(view).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(view).getWebChromeClient();
    }

    /** The message the last script handed to the page's _android2js. */
    private static JSONObject pageMessage(WebView webView) throws Exception {
        String script = shadowOf(webView).getLastLoadedUrl();
        // Fails with the script itself as the message when the last load was not a bridge message,
        // so no unrelated URL is ever parsed.
        assertTrue(script, script.startsWith(PREFIX) && script.endsWith("')"));
        // Drops the prefix and the two closing characters, then undoes the \' escaping that keeps
        // the JSON inside the single-quoted JS string; for example, it\'s on becomes it's on.
        return new JSONObject(script.substring(PREFIX.length(), script.length() - 2).replace("\\'", "'"));
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        // Each receiveEvent call carries the view tag, the event name and the payload, so index 1
        // is the name; the order is the order of emission.
        for (Object[] args : host.calls("receiveEvent")) {
            names.add((String) args[1]);
        }
        return names;
    }

    @Test
    public void theUrlPropLoadsThePage() {
        manager.setUrl(view, "https://shop.example/index.html");
        assertEquals("https://shop.example/index.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void injectsBridgeAndChecksReadyOnEscapedUrl() {
        client().onPageStarted(view, "https://shop.example/a%20b's.html?x=1", null);
        chrome().onProgressChanged(view, 30);
        String check = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(check.contains("_android2js"));
        // The query ?x=1 is dropped from the URL compared against, the %20 stays encoded for
        // decodeURI, and the apostrophe is escaped so the URL fits in a single-quoted JS string.
        assertTrue(check, check.contains("===decodeURI('https://shop.example/a%20b\\'s.html')"));
        ValueCallback<String> first = shadowOf(view).getLastEvaluatedJavascriptCallback();
        first.onReceiveValue("false");
        // A "false" reply doesn't start a new check by itself; the check is re-run only by the
        // next progress change, which has a new callback.
        assertSame(first, shadowOf(view).getLastEvaluatedJavascriptCallback());
        chrome().onProgressChanged(view, 50);
        ValueCallback<String> second = shadowOf(view).getLastEvaluatedJavascriptCallback();
        assertNotSame(first, second);
        second.onReceiveValue("true");
        chrome().onProgressChanged(view, 80);
        // Once the page has answered "true", later progress changes evaluate nothing more.
        assertSame(second, shadowOf(view).getLastEvaluatedJavascriptCallback());

        // A page that finishes before any progress gets the bridge script at once.
        client().onPageStarted(view, "https://shop.example/b.html", null);
        client().onPageFinished(view, "https://shop.example/b.html");
        String loaded = shadowOf(view).getLastLoadedUrl();
        assertTrue(loaded.startsWith("javascript:") && loaded.contains("_android2js"));

        // A page whose location never matches gets the script once it has loaded; no endless re-check.
        manager.setUrl(view, "https://shop.example/c.html");
        client().onPageStarted(view, "https://shop.example/c.html", null);
        chrome().onProgressChanged(view, 90);
        ValueCallback<String> third = shadowOf(view).getLastEvaluatedJavascriptCallback();
        client().onPageFinished(view, "https://shop.example/c.html");
        third.onReceiveValue("false");
        assertSame(third, shadowOf(view).getLastEvaluatedJavascriptCallback());
        assertEquals(loaded, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void pagesOfOtherHostsGetNoBridge() throws Exception {
        manager.registerHandler(TAG, "getUser", new PromiseImpl());
        idle();
        String call = "{\"handlerName\":\"getUser\",\"callbackId\":\"cb1\"}";
        client().onPageStarted(view, "https://shop.example/index.html", null);
        chrome().onProgressChanged(view, 10);
        // This check was sent for the shop page, but its answer only arrives after the WebView has
        // moved to another host.
        ValueCallback<String> late = shadowOf(view).getLastEvaluatedJavascriptCallback();
        client().onPageStarted(view, "https://ads.example/x.html", null);
        late.onReceiveValue("true");
        chrome().onProgressChanged(view, 30);
        client().onPageFinished(view, "https://ads.example/x.html");
        // The stale "true", and the progress and finish on the other host, start no check and load
        // no script: the last load is still the page set in setUp.
        assertSame(late, shadowOf(view).getLastEvaluatedJavascriptCallback());
        assertEquals("https://shop.example/index.html", shadowOf(view).getLastLoadedUrl());
        // The call is sent through both channels a page has: the exposed interface and a prompt
        // whose default value is "__bridge__". The prompt is still reported as handled, yet
        // neither channel emits anything to JS.
        ReactTestHost.callJs(shadowOf(view).getJavascriptInterface("WebViewJavascriptBridge"), "_js2android", call);
        assertTrue(chrome().onJsPrompt(view, "https://ads.example/x.html", call, "__bridge__", new JsPromptResult(r -> { })));
        assertTrue(host.calls("emit").isEmpty());
    }

    @Test
    public void pageCallGoesToJsAndIsAnswered() throws Exception {
        PromiseImpl registered = new PromiseImpl();
        manager.registerHandler(TAG, "getUser", registered);
        idle();
        // registerHandler settles its promise only when the main looper runs, hence the idle
        // first.
        assertTrue(registered.isResolved());
        client().onPageStarted(view, "https://shop.example/index.html", null);
        Object bridge = shadowOf(view).getJavascriptInterface("WebViewJavascriptBridge");
        // callJs invokes the method by reflection and fails if it lacks @JavascriptInterface, so
        // the page could really reach it.
        ReactTestHost.callJs(bridge, "_js2android", "{\"handlerName\":\"getUser\",\"callbackId\":\"cb1\",\"data\":{\"id\":7}}");

        Object[] emitted = host.calls("emit").get(0);
        assertEquals("RNXWebViewCallback", emitted[0]);
        ReadableMap event = (ReadableMap) emitted[1];
        assertEquals(TAG, event.getInt("reactTag"));
        assertEquals("getUser", event.getString("handlerName"));
        assertEquals("cb1", event.getString("callbackId"));
        // The page's data object becomes the event's "parameter" map, and callbackId travels
        // unchanged so that JS can answer it.
        assertEquals(7, event.getMap("parameter").getInt("id"));

        WritableMap answer = Arguments.createMap();
        answer.putString("name", "Ann");
        // Answering by tag and callbackId sends the page a reply with responseId cb1 and
        // responseData.status true, with the answer map under responseData.data.
        manager.invokeCallback(TAG, "cb1", answer);
        idle();
        JSONObject reply = pageMessage(view);
        assertEquals("cb1", reply.getString("responseId"));
        assertTrue(reply.getJSONObject("responseData").getBoolean("status"));
        assertEquals("Ann", reply.getJSONObject("responseData").getJSONObject("data").getString("name"));
    }

    @Test
    public void pageCallErrors() throws Exception {
        PromiseImpl again = new PromiseImpl();
        PromiseImpl noView = new PromiseImpl();
        manager.registerHandler(TAG, "pay", new PromiseImpl());
        manager.registerHandler(TAG, "pay", again);
        manager.registerHandler(TAG + 1, "pay", noView);
        idle();
        // A second registration of the same name on the same tag is rejected, and so is a tag with
        // no view.
        assertEquals("duplicated_handler", again.getCode());
        assertEquals("no_view", noView.getCode());
        client().onPageStarted(view, "https://shop.example/index.html", null);
        Object bridge = shadowOf(view).getJavascriptInterface("WebViewJavascriptBridge");

        // JS answers with a numeric non-zero errorCode: the page gets an error.
        ReactTestHost.callJs(bridge, "_js2android", "{\"handlerName\":\"pay\",\"callbackId\":\"cb2\"}");
        // A call without data gives an event that has no "parameter" key at all.
        assertFalse(((ReadableMap) host.calls("emit").get(0)[1]).hasKey("parameter"));
        WritableMap failure = Arguments.createMap();
        // A numeric errorCode of 3 turns the reply into status false, with code 3 and errorMsg as
        // "message".
        failure.putInt("errorCode", 3);
        failure.putString("errorMsg", "no money");
        manager.invokeCallback(TAG, "cb2", failure);
        idle();
        JSONObject data = pageMessage(view).getJSONObject("responseData");
        assertFalse(data.getBoolean("status"));
        assertEquals(3, data.getInt("code"));
        assertEquals("no money", data.getString("message"));

        // A spent callback is not answered again.
        String last = shadowOf(view).getLastLoadedUrl();
        manager.invokeCallback(TAG, "cb2", Arguments.createMap());
        idle();
        // assertSame on the URL string shows that nothing at all was loaded: the callback id was
        // used up by the first answer.
        assertSame(last, shadowOf(view).getLastLoadedUrl());

        // A call of a name no plugin took is answered with an error.
        ReactTestHost.callJs(bridge, "_js2android", "{\"handlerName\":\"scan\",\"callbackId\":\"cb3\"}");
        idle();
        // A name that no handler registered is answered to the page straight away with
        // ERROR_NO_HANDLER as the code.
        assertEquals(PluginDispatcher.ERROR_NO_HANDLER, pageMessage(view).getJSONObject("responseData").getInt("code"));
    }

    /** A payload of a native message. */
    public static class Note extends Android2JsParam.BaseData {
        public String text;

        Note(String text) {
            this.text = text;
        }
    }

    @Test
    public void nativeMessagesAndRequestsReachThePage() throws Exception {
        WebView page = new WebView(RuntimeEnvironment.getApplication());
        // The bridge is driven directly on a plain WebView, with no view manager or React host
        // involved.
        WebViewBridge bridge = new WebViewBridge(new PluginDispatcher());
        bridge.sendMessage(page, "notify", new Note("it's on"));
        idle();
        // The apostrophe is escaped in the script itself, yet it arrives intact once parsed.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("it\\'s on"));
        JSONObject message = pageMessage(page);
        assertEquals("notify", message.getString("handlerName"));
        assertEquals("it's on", message.getJSONObject("data").getString("text"));

        final List<Object> got = new ArrayList<>();
        // The request is sent with a generated callbackId, and handleJsMessage matches a reply's
        // responseId against it.
        bridge.sendRequest("confirm", page, new ResponseCallback() {
            @Override
            public void onSend() {
                got.add("sent");
            }

            @Override
            public void onResponse(JsonNode responseData) {
                got.add(responseData.get("ok").asBoolean());
            }
        }, new Note("sure?"));
        idle();
        String id = pageMessage(page).getString("callbackId");
        assertTrue(id.startsWith("native"));
        String reply = "{\"responseId\":\"" + id + "\",\"responseData\":{\"ok\":true}}";
        bridge.handleJsMessage(page, reply);
        // got holds "sent" from onSend and then true from onResponse: each ran once, in that
        // order.
        assertEquals(2, got.size());
        assertEquals(true, got.get(1));

        // A second reply finds no request waiting: it goes to the handlers, and none takes it.
        bridge.handleJsMessage(page, reply);
        idle();
        assertEquals(2, got.size());
        // No callback runs a second time; instead, the page receives a new message whose
        // responseId is the same id.
        assertEquals(id, pageMessage(page).getString("responseId"));
    }

    @Test
    public void pageEventsGoToJs() {
        String url = "https://shop.example/p.html";
        client().onPageStarted(view, url, null);
        chrome().onProgressChanged(view, 40);
        client().onPageFinished(view, url);
        client().onReceivedError(view, -2, "net down", url);
        client().onPageFinished(view, url);
        client().doUpdateVisitedHistory(view, url + "#2", false);
        // The error and the finish after it yield one more topLoadingFinish and then
        // topLoadingError; a history update to url#2 is reported as topLoadingStart.
        assertEquals(Arrays.asList("topLoadingStart", "topProgressChange", "topLoadingFinish",
                "topLoadingFinish", "topLoadingError", "topLoadingStart"), eventNames());
        List<Object[]> events = host.calls("receiveEvent");
        assertEquals(TAG, events.get(0)[0]);
        assertEquals(url, ((ReadableMap) events.get(0)[2]).getString("url"));
        assertEquals(40, ((ReadableMap) events.get(1)[2]).getInt("progress"));
        // The fifth event carries the error code and description given to onReceivedError.
        ReadableMap error = (ReadableMap) events.get(4)[2];
        assertEquals(-2, error.getInt("code"));
        assertEquals("net down", error.getString("description"));
    }

    @Test
    public void alertAndConfirmUseDialogs() {
        // With no current activity, the alert is not taken, so it is left to the WebView.
        assertFalse(chrome().onJsAlert(view, "u", "no activity", new JsResult(null)));
        // Registered before the activity starts, so the activity started next is the one the
        // dialogs can use.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityCallbacks.getInstance());
        Activity activity = host.resume();
        final List<Boolean> results = new ArrayList<>();
        JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                results.add(result.getResult());
            }
        };
        assertTrue(chrome().onJsAlert(view, "u", "Saved", new JsResult(receiver)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(alert).getMessage().toString());
        // The alert's positive button confirms its JsResult, which adds true to results.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsResult confirm = new JsResult(receiver);
        assertTrue(chrome().onJsConfirm(view, "u", "Delete?", confirm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // results holds only the alert's true; the confirm's negative button cancelled its
        // JsResult, which the shadow records.
        assertEquals(Collections.singletonList(true), results);
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());
        activity.finish();
    }

    @Test
    public void keepsScrollPositionPerPage() {
        Activity activity = host.resume();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The offset is saved for the first view after it is scrolled to 120 and removed from its
        // parent.
        manager.setSaveOffset(view, true);
        view.loadUrl("https://shop.example/list.html?page=2");
        root.addView(view);
        view.scrollTo(0, 120);
        root.removeView(view);

        BridgeWebView next = (BridgeWebView) host.uiManager.createView(8, "RNXHyWebView");
        manager.setSaveOffset(next, true);
        // The new view's URL differs in query and fragment but has the same path, and on finish it
        // is scrolled to the saved 120, so the offset is kept per page without query or fragment.
        shadowOf(next).getWebViewClient().onPageFinished(next, "https://shop.example/list.html#top");
        assertEquals(120, next.getScrollY());
    }

    @Test
    public void runsInjectedScriptAfterPageLoads() {
        manager.setInjectedJavaScript(view, "document.title='x'");
        client().onPageStarted(view, "https://shop.example/p.html", null);
        chrome().onProgressChanged(view, 50);
        client().onPageFinished(view, "https://shop.example/p.html");
        // The injected script is the last URL loaded on finish, after the bridge script: wrapped
        // in a function body, with a ';' appended.
        assertEquals("javascript:(function() {\ndocument.title='x';\n})();", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void tearsDownOnHostDestroy() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityCallbacks.getInstance());
        Activity activity = host.resume();
        final List<Boolean> results = new ArrayList<>();
        chrome().onJsAlert(view, "u", "pending", new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                results.add(result.getResult());
            }
        }));
        // Destroying the host confirms the pending alert's JsResult with true, loads about:blank,
        // destroys the WebView and clears its WebViewClient.
        host.context.onHostDestroy();
        idle();
        assertEquals(Collections.singletonList(true), results);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(shadowOf(view).getWebViewClient());
        activity.finish();
    }
}
