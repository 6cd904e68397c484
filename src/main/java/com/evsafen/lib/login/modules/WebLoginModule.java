/*
 * Exposes webLogin to React Native as RNXWebLoginManager. It opens LoginActivity for a result and
 * settles the JS promise with the returned login string. Each call takes a fresh request code from
 * a shared counter and packs the login map, the SDK map and the URL into the intent. It then
 * registers its own activity-result listener before starting the activity. That listener resolves
 * on RESULT_OK with a non-null loginResult extra and rejects with code 0 otherwise.
 */
package com.evsafen.lib.login.modules;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.evsafen.GlobalEnv;
import com.evsafen.lib.login.LoginActivity;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WebLoginModule extends ReactContextBaseJavaModule {
  /**
   * Request codes start at 20000 and rise by one per webLogin call. getAndIncrement keeps them
   * distinct even when calls overlap.
   */
  private AtomicInteger mRequestCode = new AtomicInteger(20000);
  private String TAG = "WebLoginModule";
  /**
   * Same production-or-test choice as in LoginPageView, used when loginParams has no url key.
   */
  private String defaultURL = GlobalEnv.isProduct() ? "https://usercenter-api.prod.example/sso/index"
    + ".html#/login/id" : "http://b6.usercenter-api.test.example/sso/index.html#/login/id";

  public WebLoginModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNXWebLoginManager";
  }

  @ReactMethod
  public void webLogin(final ReadableMap loginParams, final ReadableMap sdkParams, final
  Promise promise) {
    // The intent and the listener are built inside the operator, which receives the activity that
    // starts LoginActivity.
    getCurrentActivitySynchronized(new ReactContext.CurrentActivitySynchronizeOperator() {
      @Override
      public void operate(final Activity activity) {
        ReadableNativeMap loginMap = (ReadableNativeMap) loginParams;
        ReadableNativeMap sdkMap = (ReadableNativeMap) sdkParams;
        // toHashMap turns the bridge maps into HashMaps, which are Serializable and so can travel
        // as intent extras.
        HashMap<String, Object> loginParamMap = loginMap.toHashMap();
        HashMap<String, Object> sdkParamMap = sdkMap.toHashMap();

        // Example: the first call gets 20000 and the second gets 20001, so each listener matches
        // only its own activity result.
        final int requestCode = mRequestCode.getAndIncrement();
        String loginUrl;
        if (loginParams.hasKey("url")) {
          loginUrl = loginParams.getString("url");
        } else {
          loginUrl = defaultURL;
        }
        Intent intent = new Intent(AppContextHolder.getContext(), LoginActivity.class);
        intent.putExtra("loginParam", loginParamMap);
        intent.putExtra("loginUrl", loginUrl);
        intent.putExtra("sdkParam", sdkParamMap);
        // One listener is added per call and removes itself in the finally block after the
        // result for its request code; results of other requests leave it waiting.
        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
          @Override
          public void onActivityResult(int aRequestCode, int resultCode, Intent data) {
            if (aRequestCode != requestCode) {
              return;
            }
            try {
              // Any result code other than OK, such as a cancelled activity, rejects before the
              // intent data is read.
              if (resultCode != Activity.RESULT_OK) {
                promise.reject(String.valueOf(0));
                return;
              }
              if (aRequestCode == requestCode) {
                if (data != null) {
                  String loginResult = data.getStringExtra("loginResult");
                  // An OK result without a loginResult extra is still treated as a failure.
                  if (loginResult == null) {
                    Logger.error(TAG, "fail: " + loginResult);
                    promise.reject(String.valueOf(0));
                  } else {
                    Logger.error(TAG, "success");
                    promise.resolve(loginResult);
                  }
                } else {
                  Logger.error(TAG, "fail:null ");
                  promise.reject(String.valueOf(0));
                }
              }
            } finally {
              getReactApplicationContext().removeActivityEventListener(this);
            }

          }

          @Override
          public void onNewIntent(Intent intent) {

          }
        });

        // Started after the listener is added, so the result cannot arrive before something is
        // waiting for it.
        activity.startActivityForResult(intent, requestCode);
      }
    });
  }

}
