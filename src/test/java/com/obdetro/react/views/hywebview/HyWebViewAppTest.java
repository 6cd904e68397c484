/*
 * Starts the app and has its UI manager create the hybrid WebView by name, as JS does. It then
 * asks the view's WebView client to intercept two URLs. A file path inside the main project's
 * installed package is answered from that package as UTF-8 text. Any other URL is left to the
 * network.
 */
package com.obdetro.react.views.hywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * In the running app: JS can create the hybrid WebView by its name, and the page's requests for
 * files of an installed resource package are answered from the package.
 */
@RunWith(RobolectricTestRunner.class)
public class HyWebViewAppTest {

    @Test
    public void appCreatesViewAndServesPackageResources() throws Exception {
        ReactContext context = StartApp.reactContext();
        // Creates the view with React tag 41 through the app's own UI manager.
        View view = context.getNativeModule(UIManagerModule.class).createView(41, "RNXHyWebView");
        assertTrue(view instanceof BridgeWebView);

        String url = "https://bundles.example/rnx_bundle/packages/tms-driver-app_android/index.bundle";
        // The path names the main project's Android package, so the client serves index.bundle
        // from the installed files.
        WebResourceResponse response = shadowOf((BridgeWebView) view).getWebViewClient()
                .shouldInterceptRequest((BridgeWebView) view, url);
        assertEquals("UTF-8", response.getEncoding());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        assertTrue(body.toString("UTF-8").startsWith("/* Business bundle of the main project"));
        // A URL outside the package path is not intercepted, and a null response lets the WebView
        // load it normally.
        assertNull(shadowOf((BridgeWebView) view).getWebViewClient()
                .shouldInterceptRequest((BridgeWebView) view, "https://bundles.example/other.js"));
    }
}
