/*
 * Re-exports the R ids of the login layout in one place, so the login views resolve their layout
 * and views through this class.
 */
package com.evsafen.lib.login;

import com.evsafen.standardwormpex.R;

/**
 * The web login's resources.
 */
public final class LoginResources {

  public static final class Layout {
    public static final int activity_login = R.layout.activity_login;
  }

  /**
   * The views LoginPageView looks up in activity_login after inflating it.
   */
  public static final class Id {
    public static final int fl_login_content = R.id.fl_login_content;
    public static final int btn_login_back = R.id.btn_login_back;
    public static final int tv_login_title = R.id.tv_login_title;
  }
}
