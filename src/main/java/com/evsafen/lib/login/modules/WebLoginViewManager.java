/*
 * Exposes LoginPageView to React Native as RNXWebLoginViewManager. The url and loginParams props
 * only store values. urlAndLoginParams sets both and loads at once. showWebViewPage loads a view
 * found by its tag and parks the caller's promise in that view's tag. Each view is an anonymous
 * subclass whose onLoginResult settles the parked promise and also dispatches a LoginResultEvent.
 * Dropped views are released.
 */
package com.evsafen.lib.login.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.evsafen.lib.login.LoginPageView;
import com.evsafen.sdk.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * React view manager for LoginPageView. Results reach JS both as an onLoginResult event and, after
 * showWebViewPage, through its promise.
 */
public class WebLoginViewManager extends SimpleViewManager<LoginPageView> {

  private static final String REACT_CLASS = "RNXWebLoginViewManager";
  private static final int COMMAND_SHOW_WEBVIEW_PAGE = 1;

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected LoginPageView createViewInstance(ThemedReactContext reactContext) {
    return new LoginPageView(reactContext) {
      @Override
      public void onLoginResult(String loginResult) {
        super.onLoginResult(loginResult);
        Object tag = getTag();
        // The tag holds a Promise only between showWebViewPage and the first result. Clearing it
        // means a later result still fires the event but resolves nothing.
        if (tag != null && tag instanceof Promise) {
          ((Promise) tag).resolve(loginResult);
          setTag(null);
        }
        // getId() is the React view tag, so the event reaches the onLoginResult handler of this
        // view.
        LoginResultEvent loginResultEvent = new LoginResultEvent(getId(), loginResult);
        WebLoginViewManager.this.getReactApplicationContext().getNativeModule(UIManagerModule
          .class).getEventDispatcher().dispatchEvent(loginResultEvent);
      }
    };
  }

  @Nullable
  @Override
  public Map getExportedCustomDirectEventTypeConstants() {
    HashMap<String, Object> map = MapBuilder.newHashMap();
    // Maps the native event name to the onLoginResult prop so JS can listen through that prop.
    map.put(LoginResultEvent.EVENT_NAME, MapBuilder.of("registrationName", "onLoginResult"));
    return map;
  }

  @ReactProp(name = "url")
  public void setUrl(LoginPageView view, String url) {
    // An empty or null url makes LoginPageView use its default address.
    view.setUrl(url);
  }

  @ReactProp(name = "loginParams")
  public void setLoginParams(LoginPageView view, ReadableMap params) {
    // A null map leaves the previously set parameters in place.
    if (params != null) {
      ReadableNativeMap loginParams = (ReadableNativeMap) params;
      HashMap<String, Object> paramValues = loginParams.toHashMap();

      // Values are flattened to strings with String.valueOf because LoginPageView takes a String map.
      HashMap<String, String> map = new HashMap<>();
      for (Map.Entry<String, Object> entry : paramValues.entrySet()) {
        // For example, a boolean value true is stored as the string true.
        map.put(entry.getKey(), String.valueOf(entry.getValue()));
      }
      view.setLoginParam(map);
    }
  }

  @ReactProp(name = "urlAndLoginParams")
  public void setUrlAndLoginParams(final LoginPageView view, final ReadableMap params) {
    if (params != null) {
      // Unlike the separate props, this one loads right after setting. A missing loginParams key
      // gives an empty parameter map.
      final String url = params.getString("url");
      final ReadableNativeMap loginParams = params.hasKey("loginParams")
        ? (ReadableNativeMap) params.getMap("loginParams") : null;
      HashMap<String, String> map = new HashMap<>();
      if (loginParams != null) {
        HashMap<String, Object> paramValues = loginParams.toHashMap();
        for (Map.Entry<String, Object> entry : paramValues.entrySet()) {
          map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
      }

      view.setUrl(url);
      view.setLoginParam(map);
      view.loadUrl();

    }
  }

  @ReactMethod
  public void showWebViewPage(final int rootViewTag, final Promise promise) {
    LoginPageView loginPageView = null;
    try {
      // resolveView throws IllegalViewOperationException when no view has that tag. The error is
      // printed and the view stays null.
      loginPageView = (LoginPageView) this.getReactApplicationContext()
        .getNativeModule(UIManagerModule.class).resolveView(rootViewTag);
    } catch (IllegalViewOperationException e) {
      e.printStackTrace();
    }
    final LoginPageView finalLoginPageView = loginPageView;
    // setTag and loadUrl touch the view, so they run on the main thread. With a null view, the
    // posted task does nothing with the promise.
    ThreadUtils.getMainHandler().post(new Runnable() {
      @Override
      public void run() {
        if (finalLoginPageView != null) {
          finalLoginPageView.setTag(promise);
          finalLoginPageView.loadUrl();
        }
      }
    });
  }

  @Override
  public void onDropViewInstance(LoginPageView view) {
    super.onDropViewInstance(view);
    // release runs after the base cleanup and destroys the web view of the dropped instance.
    view.release();
  }
}
