/*
 * Restarts the app by killing its own process when the app goes to the background and ResWizard
 * has a replacement local package for the main project. Going to the background schedules two
 * checks on the main handler, and coming back to the foreground cancels both.
 */
package com.obdetro.react.init;

import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.utils.ActivityStack;
import com.evsafen.sdk.utils.ActivityMonitorInit;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ThreadUtils;

/**
 * App退到后台后检查quickpackage是否已被替换,已替换则杀进程重启
 */

public class UpdateChecker {

  /**
   * 2 minutes; the check after this delay restarts whether or not any activity is still alive.
   */
  public static final int CHECK_DELAY_MS = 1000 * 60 * 2;
  /**
   * 5 seconds; this check restarts only if the activity stack is already empty.
   */
  public static final int SHORT_CHECK_DELAY_MS = 5 * 1000;
  private static final String TAG = UpdateChecker.class.getSimpleName();
  private Runnable delayedCheckRunnable = new Runnable() {
    @Override
    public void run() {
      restartIfReplaced();
    }
  };

  private Runnable emptyCheckRunnable = new Runnable() {
    @Override
    public void run() {
      if (ActivityStack.getEntries().isEmpty()) {
        restartIfReplaced();
      }
    }
  };

  public UpdateChecker() {
    ActivityMonitorInit.register(new ActivityMonitorInit.ForegroundListener() {
      @Override
      public boolean onBackground() {
        //app in background
        ThreadUtils.getMainHandler().postDelayed(delayedCheckRunnable, CHECK_DELAY_MS);
        // Both runnables are fixed fields, so going to the foreground removes exactly these
        // pending posts.
        ThreadUtils.getMainHandler().postDelayed(emptyCheckRunnable, SHORT_CHECK_DELAY_MS);
        Logger.info(TAG, "App background. Check qp update in 5s and 2min");
        return false;
      }

      @Override
      public boolean onForeground() {
        //app in foreground
        ThreadUtils.getMainHandler().removeCallbacks(delayedCheckRunnable);
        ThreadUtils.getMainHandler().removeCallbacks(emptyCheckRunnable);
        Logger.info(TAG, "App foreground. remove all callback");
        return false;
      }
    }, true);
  }

  //本地包已被替换时,通过杀进程的方式重启
  private void restartIfReplaced() {
    // For example, a main project id of "home" gives the package id "home_android"; a non-null
    // local package for that id triggers the kill.
    String pkgId = ReactInitializer.mainProjectId + "_android";
    if (ResWizard.getInstance().getLocalPackage(pkgId) != null) {
      Logger.warn(TAG, "replace package " + pkgId);
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }

}
