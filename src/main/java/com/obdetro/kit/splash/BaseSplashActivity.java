/*
 * Splash activity that drives React app initialization and displays its progress. onCreate first
 * decides whether this instance is a duplicate to finish; otherwise it runs SplashInitCallback and
 * then shows the splash layout. The callback calls back into the activity for preparation, the
 * initer, progress dialogs and the progress bar. Once the initer is ready it starts the next
 * activity when the app is in the foreground, and finishes this one when init completes.
 */
package com.obdetro.kit.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.R;
import com.obdetro.kit.widget.LoadingProgress;
import com.obdetro.react.init.LoadingDialogController;
import com.obdetro.react.init.EmptyProgressDialog;
import com.obdetro.react.init.ProgressView;
import com.obdetro.react.init.ReactAppInitializer;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReactInitializer;
import com.evsafen.sdk.info.ServerTimeRequester;
import com.evsafen.sdk.utils.ActivityHolder;
import com.evsafen.sdk.utils.ActivityMonitorInit;
import com.evsafen.sdk.utils.InitMonitor;
import com.evsafen.sdk.utils.Logger;

public class BaseSplashActivity extends Activity {
    /**
     * Written as true in onSaveInstanceState, so any instance re-created from saved state finishes
     * at once.
     */
    public static final String REPEAT_TAG_KEY = "repeat_tag";
    public static final String APP_INIT_TAG = "AppInit";
    public static final String SPLASH_ACTIVITY_KEY_NAME = "SPLASH_ACTIVITY_KEY";
    /**
     * An intent extra that lets a non-root launch continue even when another activity is in the
     * foreground.
     */
    public static final String IGNORE_TASK_ROOT_EXTRA = "intent_ignore_is_task_root";

    /**
     * loadingDialog is used for foreground progress and emptyDialog for background progress.
     */
    private ProgressView loadingDialog = new LoadingDialogController();
    private ProgressView emptyDialog = new EmptyProgressDialog();

    /**
     * Static, so it persists across activity instances in the process: only the first creation
     * logs app_start_init.
     */
    private static boolean firstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The monitor step is closed before super.onCreate, so the measured span ends as soon as
        // the activity starts creating.
        InitMonitor.getInstance().endStep(InitMonitor.Step.APPC_ACTC);
        super.onCreate(savedInstanceState);
        // A finishing instance skips both the init flow and the splash layout.
        if (shouldFinish(savedInstanceState)) {
            finish();
        } else {
            // The start-type event is logged only for this exact class, not for subclasses.
            if (getClass() == BaseSplashActivity.class) {
                if (firstLaunch) {
                    firstLaunch = false;
                    Logger.logEvent("app_start_type", "app_start_init");
                } else {
                    Logger.logEvent("app_start_type", "app_start_fromBackground");
                }
            }
            // Init starts before showSplash sets the content view, which is why the callback looks
            // up loadingProgress lazily.
            startInitFlow();
            if (this.shouldShowSplash()) {
                this.showSplash();
            }
        }
    }

    /**
     * Checks run in order: a restored duplicate finishes; the ignore extra keeps it; a task root
     * keeps it; any other instance finishes only when some activity is already in the foreground.
     */
    protected boolean shouldFinish(Bundle savedInstanceState) {
        boolean shouldFinish = false;
        if (savedInstanceState != null && savedInstanceState.getBoolean(REPEAT_TAG_KEY, false)) {
            //自身重复创建
            shouldFinish = true;
        } else if (getIntent().getBooleanExtra(IGNORE_TASK_ROOT_EXTRA, false)) {
            //要求忽略是否为根界面, 不销毁
        } else {
            boolean isTaskRoot = isTaskRoot();
            if (isTaskRoot) {
                //根启动页启动
            } else {
                boolean foregroundActivityExists = ActivityHolder.hasForegroundActivity(this);
                if (foregroundActivityExists) {
                    //已有前台界面
                    shouldFinish = true;
                }
            }
        }
        return shouldFinish;
    }

    protected void startInitFlow() {
        new SplashInitCallback().execute();
    }

    protected void prepareLaunch() {
        // Both static initializer values must be set before launch; the assertions fail before
        // anything is written to preferences.
        Assertions.assertCondition(ReactInitializer.splashImageId > 0, "You need override mSplashResource!");
        Assertions.assertNotNull(ReactInitializer.mainProjectId, "You need override mProjectName!");
        // Stores the concrete splash class name, so subclasses record their own name; apply()
        // writes it asynchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SPLASH_ACTIVITY_KEY_NAME, this.getClass().getName()).apply();
        ServerTimeRequester.getInstance().registerLifecycleListener();
    }

    protected ReactIniter createReactIniter() {
        // Builds the initer from the same static project id and splash image that prepareLaunch
        // asserted.
        return ReactIniter.getBuilder()
                .setProjectId(ReactInitializer.mainProjectId)
                .setLaunchImageId(ReactInitializer.splashImageId)
                .setEmptyProgressDialog(false)
                .setModuleName("naive")
                .build();
    }

    protected void showSplash() {
        setContentView(R.layout.activity_splash);
        ImageView imageView = (ImageView) findViewById(R.id.splash_image);
        imageView.setImageResource(ReactInitializer.splashImageId);
        // Caches the progress bar for the callbacks and for release in onDestroy.
        loadingProgress = (LoadingProgress) findViewById(R.id.loading_progress);
    }

    public LoadingProgress loadingProgress;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released and cleared once, so repeated destroy paths do not touch a released view.
        if (loadingProgress != null) {
            loadingProgress.release();
            loadingProgress = null;
        }
    }

    @Override
    public void onBackPressed() {
        //初始化流程中, 用户无法退出界面
    }

    protected boolean shouldShowSplash() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks saved state so that shouldFinish sees a re-creation.
        outState.putBoolean(REPEAT_TAG_KEY, true);
    }

    protected class SplashInitCallback extends ReactAppInitializer {

        @Override
        protected void onPreInit() {
            // The view may not exist yet because init starts before showSplash; a miss here is
            // retried in onProgress.
            if (loadingProgress == null) {
                loadingProgress = (LoadingProgress) findViewById(R.id.loading_progress);
            }
            if (loadingProgress != null) {
                loadingProgress.setAnimating(true);
                // The bar is started at 1 rather than 0 as soon as init begins.
                loadingProgress.setProgress(1);
            }
        }

        @Override
        protected void onProgress(int progress) {
            if (loadingProgress == null) {
                loadingProgress = (LoadingProgress) findViewById(R.id.loading_progress);
            }
            if (loadingProgress != null) {
                loadingProgress.setProgress(progress);
            }
        }

        @Override
        protected void onPrepare() {
            BaseSplashActivity.this.prepareLaunch();
        }

        @Override
        protected ReactIniter createIniter() {
            return BaseSplashActivity.this.createReactIniter();
        }

        @Override
        protected void showProgress(boolean isBackground) {
            // isBackground selects the empty dialog instead of the visible loading dialog.
            if (isBackground) {
                emptyDialog.show(BaseSplashActivity.this);
            } else {
                loadingDialog.show(BaseSplashActivity.this);
            }
        }

        @Override
        protected void hideProgress(boolean isBackground) {
            if (isBackground) {
                emptyDialog.dismiss();
            } else {
                loadingDialog.dismiss();
            }
        }

        @Override
        protected void onActivityForked(ReactIniter initer, Class nextActivityClass) {
            // Opens the START_ACTIVITY monitor step just before the next activity is scheduled.
            InitMonitor.getInstance().startStep(InitMonitor.Step.START_ACTIVITY);
            final Intent intent = new Intent(BaseSplashActivity.this, nextActivityClass);
            // The initer travels to the next activity inside the intent.
            intent.putExtra(ReactIniter.INTENT_REACT_INITER, initer);
            backgroundDuringFlow = ActivityMonitorInit.isBackground();
            // 回到前台时再跳转
            ActivityMonitorInit.register(new ActivityMonitorInit.ForegroundListener() {
                @Override
                public boolean onBackground() {
                    return false;
                }

                @Override
                public boolean onForeground() {
                    // Runs from the foreground callback; overridePendingTransition right after
                    // startActivity applies the enter and exit animations to this launch.
                    BaseSplashActivity.this.startActivity(intent);
                    BaseSplashActivity.this.overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    return true;
                }
            }, true);
        }

        @Override
        protected void onInitComplete() {
            // The splash closes only on completion, since onBackPressed ignores back presses
            // during init.
            BaseSplashActivity.this.finish();
        }
    }

}
