package com.evsafen.lib.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the sign-in page for a result: extras loginUrl, loginParam (added to the page's query) and
 * sdkParam ({@link LoginKeys#DISABLE_BACK_KEY} true keeps the back key from leaving). It finishes
 * with RESULT_OK and the extra "loginResult" once the page reports one; back gives RESULT_CANCELED.
 */
public class LoginActivity extends Activity {
  private LoginPageView loginView;
  private boolean disableBackKey;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    Map<String, Object> sdkParam = map(intent.getSerializableExtra("sdkParam"));
    disableBackKey = "true".equals(String.valueOf(sdkParam.get(LoginKeys.DISABLE_BACK_KEY)));
    HashMap<String, String> loginParam = new HashMap<>();
    for (Map.Entry<String, Object> entry : map(intent.getSerializableExtra("loginParam")).entrySet()) {
      loginParam.put(entry.getKey(), String.valueOf(entry.getValue()));
    }

    loginView = new LoginPageView(this) {
      @Override
      public void onLoginResult(String loginResult) {
        setResult(RESULT_OK, new Intent().putExtra("loginResult", loginResult));
        finish();
      }
    };
    loginView.setUrl(intent.getStringExtra("loginUrl"));
    loginView.setLoginParam(loginParam);
    setContentView(loginView);
    loginView.loadUrl();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> map(Serializable extra) {
    return extra instanceof Map ? (Map<String, Object>) extra : new HashMap<String, Object>();
  }

  @Override
  public void onBackPressed() {
    if (!disableBackKey) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    loginView.release();
    super.onDestroy();
  }
}
