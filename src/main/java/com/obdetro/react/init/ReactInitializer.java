/*
 * Entry point for the React Native layer at application start. It checks the config-bound static
 * fields and loads the native libraries. It starts the supporting singletons and creates every
 * registered ReactPackage, which it hands to ReactInitManager. It then sets the JS load mode, the
 * splash image and V8 use from the same fields. The statics stay readable elsewhere, e.g.
 * keepScreenOn by the activity callbacks.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.obdetro.kit.CrashInfoReporter;
import com.obdetro.kit.application.RNXBaseApplication;
import com.obdetro.react.devsupport.DevConfig;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.v8executor.V8ExecutorManager;
import com.evsafen.sdk.utils.ActivityMonitorInit;
import com.evsafen.sdk.utils.InitMonitor;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.standardwormpex.annotation.ConfigEntry;
import com.evsafen.standardwormpex.annotation.ProviderRegistry;
import com.evsafen.standardwormpex.application.ApplicationInit;

import java.util.List;

public class ReactInitializer {
    public static Application application;

    @ConfigEntry(key = "RNX_MAIN_PROJECT_ID")
    public static String mainProjectId;

    @ConfigEntry(key = "RNX_KEEP_SCREEN_ON", defaultValue = "false")
    public static boolean keepScreenOn;

    @ConfigEntry(key = "RNX_BETA_JS_BRANCH", defaultValue = "master")
    public static String betaJsBranch;

    @ConfigEntry(key = "RNX_DEFAULT_JS_LOAD_MODE", defaultValue = "beta")
    public static String defaultJsLoadMode;

    @ConfigEntry(key = "RNX_SCHEME", defaultValue = "")
    public static String scheme;

    /**
     * Not config-bound; initialize fills it from RNXBaseApplication.getSplashImageId.
     */
    public static int splashImageId;

    @ConfigEntry(key = "RNX_BACKGROUND_TIMER_ENABLE", defaultValue = "false")
    public static boolean backgroundTimerEnable;

    @ConfigEntry(key = "RNX_V8_ENGINE_ENABLE", defaultValue = "false")
    public static boolean v8EngineEnable;

    // 通过扫描注解完成Application中初始化
    @ApplicationInit
    public static void initialize(Application app) {
        application = app;
        // Fails fast before anything is loaded. A null or empty main project ID, or an application
        // that does not extend RNXBaseApplication, throws IllegalStateException. The later cast
        // for splashImageId relies on the second check.
        if (TextUtils.isEmpty(mainProjectId)) {
            throw new IllegalStateException("MAIN_PROJECT_ID is null");
        }
        if (!(app instanceof RNXBaseApplication)) {
            throw new IllegalStateException("application is not RNXBaseApplication child");
        }

        // init so for porsche and fb modules
        SoLoader.loadLibrary("porsche");
        SoLoader.loadLibrary("fb");

        ActivityMonitorInit.register(InitMonitor.getInstance().setExpectedActivity(ReactActivity.class), true);
        CrashInfoReporter.getInstance();
        DebugButtonInitializer.getInstance().observeDebugButtonEvents();
        RootViewManager.getInstance().init(app);
        new UpdateChecker();

        // Each ReactPackageRegistration provider class is created with its no-arg constructor, in
        // registry order. Any failure aborts startup with an IllegalArgumentException carrying the
        // formatted cause. When the registry returns no list, ReactInitManager receives null and
        // hosts get an empty package list.
        List<Class> rpRegistrations = ProviderRegistry.getProviders(ReactPackageRegistration.class);
        if (rpRegistrations != null) {
            ReactPackage[] reactPackages = new ReactPackage[rpRegistrations.size()];
            for (int i = 0; i < rpRegistrations.size(); i++) {
                Class reactPackageClazz = rpRegistrations.get(i);
                try {
                    reactPackages[i] = (ReactPackage) reactPackageClazz.newInstance();
                } catch (Exception ex) {
                    throw new IllegalArgumentException("@ProvideReactPackage:" + ThrowableFormatter.format(ex));
                }
            }
            ReactInitManager.getInstance().init(app, reactPackages);
        } else {
            ReactInitManager.getInstance().init(app, null);
        }
        // Must follow the assignment of application above, since that is where the callbacks are
        // registered.
        registerLifecycleCallbacks();

        DevConfig.defaultChannel = betaJsBranch;
        // "beta" gives BETA, "debug" gives DEV, and any other value gives RELEASE; the default
        // "beta" selects BETA.
        if ("beta".equals(defaultJsLoadMode)) {
            DevConfig.environment = InitEnvironment.BETA;
        } else if ("debug".equals(defaultJsLoadMode)) {
            DevConfig.environment = InitEnvironment.DEV;
        } else {
            DevConfig.environment = InitEnvironment.RELEASE;
        }
        splashImageId = ((RNXBaseApplication) app).getSplashImageId();

        // V8 is only ever switched on here; with the flag false, V8ExecutorManager is left as it
        // was.
        if (v8EngineEnable) {
            V8ExecutorManager.getInstance().setEnabled(true);
        }
    }

    /**
     * Logs each activity transition. FLAG_KEEP_SCREEN_ON is added to the window on every activity
     * start while keepScreenOn is set, so it applies per activity rather than once.
     */
    protected static void registerLifecycleCallbacks() {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Logger.trace("ActivityState", "onActivityCreated: " + activity.toString());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.trace("ActivityState", "onActivityStarted: " + activity.toString());
                Logger.trace("behavior_type", "f");
                if (ReactInitializer.keepScreenOn) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.trace("ActivityState", "onActivityResumed: " + activity.toString());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.trace("ActivityState", "onActivityPaused: " + activity.toString());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Logger.trace("ActivityState", "onActivityStopped: " + activity.toString());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.trace("ActivityState", "onActivityDestroyed: " + activity.toString());
            }
        });
    }
}
