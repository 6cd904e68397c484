package com.evsafen.lib.login;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evsafen.sdk.utils.ThreadUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sign-in page's WebView. It answers the server's client-certificate request
 * (ClientCertWebViewClient), reports the page title and progress, and reports the login result the
 * page hands to its JavaScript object {@value #BRIDGE_NAME}: {@code LoginBridge.onLoginResult(result)}.
 * Callbacks run on the main thread.
 */
public class LoginWebView {
  public static final String BRIDGE_NAME = "LoginBridge";

  public interface LoginCallback {
    void onLoginResult(String loginResult);

    void onPageTitleChanged(WebView webView, String title);

    void onProgressChanged(WebView webView, int newProgress);
  }

  private final WebView webView;
  private final List<LoginCallback> callbacks = new CopyOnWriteArrayList<>();

  public LoginWebView(Context context) {
    webView = new WebView(context);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    webView.setWebViewClient(new ClientCertWebViewClient());
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onReceivedTitle(WebView view, String title) {
        for (LoginCallback callback : callbacks) {
          callback.onPageTitleChanged(view, title);
        }
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        for (LoginCallback callback : callbacks) {
          callback.onProgressChanged(view, newProgress);
        }
      }
    });
    webView.addJavascriptInterface(new LoginBridge(), BRIDGE_NAME);
  }

  /**
   * The page's way to hand over the login result; called on the WebView's bridge thread.
   */
  private class LoginBridge {
    @JavascriptInterface
    public void onLoginResult(final String loginResult) {
      ThreadUtils.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          for (LoginCallback callback : callbacks) {
            callback.onLoginResult(loginResult);
          }
        }
      });
    }
  }

  public void addLoginCallback(LoginCallback callback) {
    callbacks.add(callback);
  }

  public void removeLoginCallback(LoginCallback callback) {
    callbacks.remove(callback);
  }

  public WebView getWebView() {
    return webView;
  }

  /**
   * Goes back in the page history, if there is any.
   */
  public void goBack() {
    if (webView.canGoBack()) {
      webView.goBack();
    }
  }

  /**
   * Loads the url with the params added to its query (before any fragment).
   */
  public void loadUrl(Context context, String url, HashMap<String, String> params) {
    Uri.Builder builder = Uri.parse(url).buildUpon();
    if (params != null) {
      for (Map.Entry<String, String> param : params.entrySet()) {
        builder.appendQueryParameter(param.getKey(), param.getValue());
      }
    }
    webView.loadUrl(builder.build().toString());
  }

  public void destroy() {
    callbacks.clear();
    if (webView.getParent() instanceof ViewGroup) {
      ((ViewGroup) webView.getParent()).removeView(webView);
    }
    webView.destroy();
  }
}
