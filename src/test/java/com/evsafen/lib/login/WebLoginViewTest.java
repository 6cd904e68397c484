/*
 * Tests the web login view as built through the UI manager under tag 5. setUp creates the view and
 * digs out its WebView, which every test inspects through Robolectric shadows. The first test
 * covers URL building from url and loginParams, and showWebViewPage settling from the first page
 * result. It also checks that results arrive as topOnLoginResult events. The second test covers
 * the title bar and back button following the page, and teardown on dropView.
 */
package com.evsafen.lib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.evsafen.lib.login.modules.WebLoginViewManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.views.hywebview.ReactTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The web login view as JS builds it through RNXWebLoginViewManager. The page is played by calling
 * its JavaScript object the way the sign-in page does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebLoginViewTest {
    /**
     * React tag of the view under test; showWebViewPage and the emitted events address the view by
     * this number.
     */
    private static final int TAG = 5;
    private final WebLoginViewManager manager = new WebLoginViewManager();
    private ReactTestHost host;
    private LoginPageView view;
    private WebView web;

    @Before
    public void setUp() {
        host = new ReactTestHost(manager);
        view = (LoginPageView) host.uiManager.createView(TAG, "RNXWebLoginViewManager");
        // The WebView is the first child of the content frame.
        web = (WebView) ((ViewGroup) view.findViewById(LoginResources.Id.fl_login_content)).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsWithParamsAndReportsTheResult() throws Exception {
        WritableMap props = Arguments.createMap();
        props.putString("url", "https://sso.example/index.html#/login/id");
        WritableMap loginParams = Arguments.createMap();
        loginParams.putString("appId", "42");
        props.putMap("loginParams", loginParams);
        manager.setUrlAndLoginParams(view, props);
        // Params go in as a query before the fragment: appId=42 lands between index.html and
        // #/login/id.
        assertEquals("https://sso.example/index.html?appId=42#/login/id", shadowOf(web).getLastLoadedUrl());

        // With an empty url, showWebViewPage loads a page whose path ends in /sso/index.html and
        // keeps the params and the fragment.
        manager.setUrl(view, "");
        PromiseImpl shown = new PromiseImpl();
        manager.showWebViewPage(TAG, shown);
        // showWebViewPage does its work on the main looper, so the looper is idled before the URL
        // is checked.
        idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/sso/index.html?appId=42#/login/id"));

        Object page = shadowOf(web).getJavascriptInterface(LoginWebView.BRIDGE_NAME);
        ReactTestHost.callJs(page, "onLoginResult", "{\"token\":\"t1\"}");
        idle();
        // The first result settles the promise of showWebViewPage.
        assertEquals("{\"token\":\"t1\"}", shown.getValue());
        ReactTestHost.callJs(page, "onLoginResult", "{\"token\":\"t2\"}");
        idle();
        List<Object[]> events = host.calls("receiveEvent");
        // Both results are also sent as events, hence two. The second one's payload carries the
        // JSON string under loginResult.
        assertEquals(2, events.size());
        assertEquals(TAG, events.get(1)[0]);
        assertEquals("topOnLoginResult", events.get(1)[1]);
        assertEquals("{\"token\":\"t2\"}", ((ReadableMap) events.get(1)[2]).getString("loginResult"));
        // The view holds no tag once a result has been reported.
        assertNull(view.getTag());

        PromiseImpl noView = new PromiseImpl();
        manager.showWebViewPage(99, noView);
        idle();
        // Tag 99 names no view, so the promise stays pending rather than rejecting.
        assertFalse(noView.isSettled());

        // A null param goes on as "null", as on the login screen.
        loginParams.putString("note", null);
        manager.setLoginParams(view, loginParams);
        props.putMap("loginParams", loginParams);
        manager.setUrlAndLoginParams(view, props);
        // A null value is written into the query as the text null.
        assertEquals("null", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("note"));
    }

    @Test
    public void titleAndBackFollowThePage() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View back = view.findViewById(LoginResources.Id.btn_login_back);
        chrome.onReceivedTitle(web, "Sign in");
        assertEquals("Sign in", ((TextView) view.findViewById(LoginResources.Id.tv_login_title)).getText().toString());
        // The back button is hidden while the WebView cannot go back. Its state is updated on each
        // new title, which is why setCanGoBack is followed by onReceivedTitle.
        assertEquals(View.GONE, back.getVisibility());
        shadowOf(web).setCanGoBack(true);
        chrome.onReceivedTitle(web, "Verify");
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // A click on back calls goBack on the WebView exactly once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        host.uiManager.dropView(TAG);
        // Dropping the view destroys the WebView and detaches it from its parent.
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
    }
}
