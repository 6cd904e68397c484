package com.evsafen.lib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.backend.BackendServer;

/**
 * RNXWebLoginManager.webLogin in the running app. The sign-in server is played by a page the local
 * backend stand-in serves; the test fetches the page the login screen loads and plays it: its
 * title, and its call of LoginBridge.onLoginResult.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLoginAppTest {
    private static final String PAGE = "<!DOCTYPE html>\n<html><head><title>Sign in</title></head><body>\n"
            + "<form id=\"f\"><input name=\"password\" type=\"password\"><button>Sign in</button></form>\n"
            + "<script>document.getElementById('f').onsubmit = function (e) { e.preventDefault();\n"
            + "  LoginBridge.onLoginResult('{\"token\":\"t-42\"}'); };</script>\n</body></html>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex, m.find());
        return m.group(1);
    }

    /** Starts the login screen webLogin asked for. */
    private static LoginActivity open(ShadowActivity.IntentForResult started) {
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
    }

    private static WebView webView(Activity login) {
        return (WebView) ((ViewGroup) login.findViewById(LoginResources.Id.fl_login_content)).getChildAt(0);
    }

    @Test
    public void webLoginResolvesWithThePageResultOrRejectsOnBack() throws Exception {
        ReactContext context = StartApp.reactContext();
        WebLoginModule module = context.getNativeModule(WebLoginModule.class);
        assertTrue(context.getNativeModule(UIManagerModule.class).createView(51, "RNXWebLoginViewManager")
                instanceof LoginWebView2);
        Activity react = context.getCurrentActivity();
        File data = folder.newFolder();
        new File(data, "sso").mkdirs();
        Files.write(new File(data, "sso/index.html").toPath(), PAGE.getBytes(StandardCharsets.UTF_8));

        try (BackendServer server = new BackendServer(data).start()) {
            WritableMap loginParams = Arguments.createMap();
            loginParams.putString("url", server.url("/sso/index.html"));
            loginParams.putString("user", "u1");
            PromiseImpl signedIn = new PromiseImpl();
            module.webLogin(loginParams, Arguments.createMap(), signedIn);
            ShadowActivity.IntentForResult started = shadowOf(react).getNextStartedActivityForResult();
            LoginActivity login = open(started);
            WebView web = webView(login);
            String page;
            try (Response response = new OkHttpClient().newCall(
                    new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute()) {
                page = response.body().string();
            }
            assertEquals("u1", server.received("/sso/index.html").get(0).url.queryParameter("user"));
            shadowOf(web).getWebChromeClient().onReceivedTitle(web, find("<title>(.*?)</title>", page));
            ReactTestHost.callJs(shadowOf(web).getJavascriptInterface(LoginWebView.BRIDGE_NAME), "onLoginResult",
                    find("LoginBridge\\.onLoginResult\\('(.*?)'\\)", page));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(login.isFinishing());
            shadowOf(react).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            assertEquals("{\"token\":\"t-42\"}", signedIn.getValue());

            // Back cancels; a result of another request before it leaves the call waiting.
            PromiseImpl cancelled = new PromiseImpl();
            module.webLogin(loginParams, Arguments.createMap(), cancelled);
            started = shadowOf(react).getNextStartedActivityForResult();
            login = open(started);
            context.onActivityResult(7, Activity.RESULT_CANCELED, null);
            assertFalse(cancelled.isSettled());
            login.onBackPressed();
            assertTrue(login.isFinishing());
            shadowOf(react).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
            assertFalse(cancelled.isResolved());
            assertEquals("0", cancelled.getMessage());

            // With disable_back_key the back key does not leave the page.
            WritableMap sdkParams = Arguments.createMap();
            sdkParams.putBoolean(LoginKeys.DISABLE_BACK_KEY, true);
            module.webLogin(loginParams, sdkParams, new PromiseImpl());
            login = open(shadowOf(react).getNextStartedActivityForResult());
            login.onBackPressed();
            assertFalse(login.isFinishing());
        }
    }
}
