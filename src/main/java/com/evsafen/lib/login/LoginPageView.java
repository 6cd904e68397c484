/*
 * Wraps a LoginWebView in a login screen with a title bar and a back button. Callers set the login
 * parameters and the URL, then call loadUrl, which hands both to the LoginWebView. release
 * unregisters the callback and destroys the web view. Title changes come back through
 * LoginCallback and update the title text and the back button. Login results and progress are
 * ignored here unless a subclass overrides them.
 */
package com.evsafen.lib.login;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Logger;

import java.util.HashMap;

public class LoginPageView extends FrameLayout implements LoginWebView.LoginCallback {
  private static final String TAG = LoginPageView.class.getSimpleName();
  /**
   * Chosen once per instance from GlobalEnv.isProduct(), between a production and a test login
   * page. It is used only when setUrl receives an empty value.
   */
  private String defaultUrl = GlobalEnv.isProduct() ? "https://usercenter-api.prod.example/sso/index" +
    ".html#/login/id" : "http://b6.usercenter-api.test.example/sso/index.html#/login/id";
  /**
   * Stays null until setUrl runs, so call setUrl before loadUrl.
   */
  private String url;
  private LoginWebView webController;

  private TextView titleView;
  private ViewGroup contentContainer;
  private View backButton;

  private HashMap<String, String> loginParams;

  public LoginPageView(Context context) {
    super(context);
    initView();
  }

  public LoginPageView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public LoginPageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  /**
   * Every constructor calls this, so the layout, the web view and the back-button wiring exist
   * before any setter runs.
   */
  private void initView() {
    // Inflated with no parent, then attached with addView at the end once its children are wired.
    View contentView = LayoutInflater.from(getContext()).inflate(LoginResources.Layout
        .activity_login, null);

    contentContainer = (ViewGroup) contentView.findViewById(LoginResources.Id.fl_login_content);
    backButton = contentView.findViewById(LoginResources.Id.btn_login_back);
    backButton.setVisibility(VISIBLE);
    titleView = (TextView) contentView.findViewById(LoginResources.Id.tv_login_title);
    titleView.setGravity(Gravity.CENTER);

    webController = new LoginWebView(getContext());
    webController.addLoginCallback(this);
    contentContainer.addView(webController.getWebView(), new FrameLayout.LayoutParams(FrameLayout
        .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    backButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        webController.goBack();
      }
    });

    addView(contentView);
  }

  public void setLoginParam(HashMap<String, String> loginParams) {
    this.loginParams = loginParams;
  }

  public void setUrl(String url) {
    // TextUtils.isEmpty is true for both null and zero length, so either one falls back to
    // defaultUrl.
    if (TextUtils.isEmpty(url)) {
      this.url = defaultUrl;
      Logger.debug(TAG, "setUrl url is empty");
    } else {
      this.url = url;
    }
  }

  public void loadUrl() {
    webController.loadUrl(getContext(), url, loginParams);
  }

  public void release() {
    // WebLoginViewManager.onDropViewInstance calls this when React drops the view.
    webController.removeLoginCallback(this);
    webController.destroy();
  }

  /**
   * Empty here. WebLoginViewManager overrides it to resolve a pending promise and send an event to
   * JS.
   */
  @Override
  public void onLoginResult(String loginResult) {

  }

  @Override
  public void onPageTitleChanged(WebView webView, String title) {
    titleView.setText(title);
    // The back button is only shown while the page has history to go back to
    if (!webView.canGoBack()) {
      backButton.setVisibility(GONE);
    } else {
      backButton.setVisibility(VISIBLE);
    }
  }

  @Override
  public void onProgressChanged(WebView webView, int newProgress) {

  }
}
