/*
 * A React Native view event that carries a login result string to the JS side of the view whose
 * tag it was built with. It is timestamped when it is created.
 */
package com.evsafen.lib.login.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class LoginResultEvent extends Event<LoginResultEvent> {
  public static final String EVENT_NAME = "topOnLoginResult";

  String loginResult;

  public LoginResultEvent(int viewTag, String loginResult) {
    super(viewTag, SystemClock.nanoTime());
    this.loginResult = loginResult;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    // Sends {loginResult: value} under topOnLoginResult, which WebLoginViewManager maps to the
    // onLoginResult prop.
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), buildEventData());
  }

  private WritableMap buildEventData() {
    WritableMap eventData = Arguments.createMap();
    eventData.putString("loginResult", loginResult);
    return eventData;
  }
}
