/*
 * Forces a project back through startup. Its React instance is marked failed on the bus, and on
 * the app's next foreground the task is cleared and the splash activity is started fresh.
 */
package com.obdetro.react.init;

import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.utils.ActivityHolder;
import com.evsafen.sdk.utils.ActivityMonitorInit;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.DeviceInfoUtil;
import com.evsafen.sdk.utils.Logger;

// 启动闪屏
public class SplashLauncher {

    public static final String TAG = SplashLauncher.class.getSimpleName();

    /**
     * Returns false when the project has no manager, the manager has no initer, or the splash
     * class cannot be loaded; in the last case the failure event has already been posted. True
     * means only that the foreground listener was registered.
     */
    public static boolean launchSplash(String projectId) {
        ReactInstanceManager manager = ReactInitManager.getInstance().getReactInstanceManager(projectId);
        if (manager != null) {
            final ReactIniter initer = manager.getIniter();
            if (initer != null) {
                RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_RNX_LOAD_FAILED, initer));
                final Class splashClazz;
                try {
                    splashClazz = Class.forName(DeviceInfoUtil.getSplashClassName());
                } catch (ClassNotFoundException e) {
                    Logger.error(TAG, "Cannot find splash activity", e);
                    return false;
                }
                ActivityMonitorInit.register(new ActivityMonitorInit.ForegroundListener() {
                    @Override
                    public boolean onBackground() {
                        return false;
                    }

                    @Override
                    public boolean onForeground() {
                        // A splash already on top is finished first.
                        if (ActivityHolder.getTopActivity() instanceof BaseSplashActivity) {
                            ActivityHolder.getTopActivity().finish();
                        }
                        Intent intent = new Intent(AppContextHolder.getContext(), splashClazz);
                        // CLEAR_TASK only takes effect together with NEW_TASK, and NEW_TASK is
                        // needed anyway when starting from the application context. Together they
                        // replace the whole task with the splash.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(BaseSplashActivity.IGNORE_TASK_ROOT_EXTRA, true);
                        AppContextHolder.getContext().startActivity(intent);
                        return true;
                    }
                }, true);
                return true;
            }
        }
        return false;
    }
}
