/*
 * Drives web login end to end in a started React context. webLogin starts LoginActivity for a
 * result, and the test builds that activity from the captured intent. It plays the sign-in page by
 * calling its JavaScript bridge, then hands the activity's result back to the React activity so
 * the promise settles. One module instance serves three calls in turn: a page result, a back-key
 * cancel, and a page opened with disable_back_key. Each webLogin is followed by taking its started
 * activity before the next call.
 */
package com.evsafen.lib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evsafen.lib.login.modules.WebLoginModule;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.obdetro.react.views.hywebview.ReactTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * RNXWebLoginManager.webLogin in the running app: the login screen loads the sign-in page with the
 * login parameters, and the page's call of LoginBridge.onLoginResult settles the call.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLoginAppTest {
    /** Starts the login screen webLogin asked for. */
    private static LoginActivity open(ShadowActivity.IntentForResult started) {
        // Checks that the intent targets LoginActivity before building it, so a wrong target fails
        // here rather than later as a missing view.
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
    }

    private static WebView webView(Activity login) {
        // The WebView is taken as the first child of the content frame, so the tests depend on
        // that layout.
        return (WebView) ((ViewGroup) login.findViewById(LoginResources.Id.fl_login_content)).getChildAt(0);
    }

    @Test
    public void webLoginResolvesWithThePageResultOrRejectsOnBack() throws Exception {
        ReactContext context = StartApp.reactContext();
        WebLoginModule module = context.getNativeModule(WebLoginModule.class);
        // Creating a view by the manager name shows the app registered RNXWebLoginViewManager and
        // that it builds a LoginPageView.
        assertTrue(context.getNativeModule(UIManagerModule.class).createView(51, "RNXWebLoginViewManager")
                instanceof LoginPageView);
        Activity react = context.getCurrentActivity();

        WritableMap loginParams = Arguments.createMap();
        loginParams.putString("url", "https://sso.example/index.html");
        loginParams.putString("user", "u1");
        PromiseImpl signedIn = new PromiseImpl();
        module.webLogin(loginParams, Arguments.createMap(), signedIn);
        ShadowActivity.IntentForResult started = shadowOf(react).getNextStartedActivityForResult();
        LoginActivity login = open(started);
        WebView web = webView(login);
        // The user query parameter shows the login params were appended to the loaded URL.
        assertEquals("u1", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("user"));
        ReactTestHost.callJs(shadowOf(web).getJavascriptInterface(LoginWebView.BRIDGE_NAME), "onLoginResult",
                "{\"token\":\"t-42\"}");
        // The page callback's work runs on the main looper; without idling, the activity would not
        // be finishing yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        // Robolectric does not deliver activity results by itself. receiveResult passes the login
        // screen's code and intent to the React activity, and that settles the promise.
        shadowOf(react).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("{\"token\":\"t-42\"}", signedIn.getValue());

        // Back cancels; a result of another request before it leaves the call waiting.
        PromiseImpl cancelled = new PromiseImpl();
        module.webLogin(loginParams, Arguments.createMap(), cancelled);
        started = shadowOf(react).getNextStartedActivityForResult();
        login = open(started);
        // A result for request code 7, another request, must leave the pending call unsettled.
        context.onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.isSettled());
        login.onBackPressed();
        assertTrue(login.isFinishing());
        shadowOf(react).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
        assertFalse(cancelled.isResolved());
        // The cancelled call rejects with the result code as its message; RESULT_CANCELED is 0,
        // hence "0".
        assertEquals("0", cancelled.getMessage());

        // With disable_back_key the back key does not leave the page.
        WritableMap sdkParams = Arguments.createMap();
        sdkParams.putBoolean(LoginKeys.DISABLE_BACK_KEY, true);
        // This promise is never checked; only the back-key behaviour matters here.
        module.webLogin(loginParams, sdkParams, new PromiseImpl());
        login = open(shadowOf(react).getNextStartedActivityForResult());
        login.onBackPressed();
        assertFalse(login.isFinishing());
    }
}
