// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.MessageQueueThread;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactQueueConfiguration;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.react.devsupport.HybridIdDetail;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.init.ReactBundleLoader;
import com.obdetro.react.init.ReactIniter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The React instance of one ReactIniter. It builds the ReactApplicationContext with the modules and
 * view managers of every package; on the JS thread the local storage re-encrypts its values if the
 * key version changed, and the platform bundle loads through the project's ReactBundleLoader; when
 * asked, the business bundle. A failure while loading posts MSG_RNX_LOAD_FAILED with the initer.
 */
public class ReactInstanceManager {

    private static final String TAG = "ReactInstanceManager";

    public interface ReactInstanceEventListener {
        /**
         * Called on the main thread once the platform bundle is loaded.
         */
        void onReactContextInitialized(ReactContext context);
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final boolean mUseDeveloperSupport;
    private final ReactIniter mIniter;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile ReactApplicationContext mReactContext;
    private volatile ReactApplicationContext mCurrentReactContext;
    private volatile ReactBundleLoader mBundleLoader;
    private volatile boolean mLoadFailed;
    private LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;
    private Activity mCurrentActivity;

    public ReactInstanceManager(Application application, List<ReactPackage> packages,
            boolean useDeveloperSupport, ReactIniter initer) {
        mApplication = application;
        mPackages = packages;
        mUseDeveloperSupport = useDeveloperSupport;
        mIniter = initer;
    }

    /**
     * Fork: the initer this instance was built for.
     */
    public ReactIniter getIniter() {
        return mIniter;
    }

    /**
     * Fork: builds the context and modules now, then loads the platform bundle on the JS thread;
     * the listeners hear of it on the main thread.
     */
    public void createReactContextInBackground(final ReactIniter initer) {
        final ReactApplicationContext context =
                new ReactApplicationContext(mApplication, initer.projectID);
        MessageQueueThread jsQueue = new MessageQueueThread("js-" + initer.projectID,
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        onLoadFailed(initer, e);
                    }
                });
        final CatalystInstance instance =
                new CatalystInstance(context, new ReactQueueConfiguration(jsQueue));
        context.initializeWithInstance(instance);
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            instance.addNativeModules(reactPackage.createNativeModules(context));
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        instance.addNativeModules(
                Collections.singletonList(new UIManagerModule(context, viewManagers)));
        final ReactBundleLoader loader = new ReactBundleLoader(context, initer);
        loader.setCatalystInstance(instance);
        mLoadFailed = false;
        mReactContext = context;
        mBundleLoader = loader;
        jsQueue.runOnQueue(new Runnable() {
            @Override
            public void run() {
                ReactDatabaseSupplier.upgradeEncryption(context);
                if (isDebuggingInChrome(initer)) {
                    try {
                        instance.getBridge().setExecutor(loader.createDebugExecutorFactory().create());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                loader.loadScript(instance.getBridge());
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupReactContext(context);
                    }
                });
            }
        });
    }

    private boolean isDebuggingInChrome(ReactIniter initer) {
        HybridIdDetail detail = initer.debugDetail;
        return mUseDeveloperSupport && detail != null && detail.curModule == InitEnvironment.DEV
                && detail.debugInChrome;
    }

    private void setupReactContext(ReactApplicationContext context) {
        if (mLoadFailed || context != mReactContext) {
            return;
        }
        mCurrentReactContext = context;
        for (NativeModule module : context.getCatalystInstance().getNativeModules()) {
            module.initialize();
        }
        if (mLifecycleState == LifecycleState.RESUMED) {
            context.onHostResume(mCurrentActivity);
        }
        for (ReactInstanceEventListener listener : mListeners) {
            listener.onReactContextInitialized(context);
        }
    }

    /**
     * Fork: loads the business bundle (ReactBundleLoader.loadBizBundle, on the JS thread), then
     * calls onReactInitialized on every module on the main thread.
     */
    public void loadBusinessScript(ReactIniter initer) {
        final ReactApplicationContext context = mReactContext;
        ReactBundleLoader loader = mBundleLoader;
        if (context == null || loader == null) {
            return;
        }
        loader.loadBizBundle();
        context.getCatalystInstance().getReactQueueConfiguration().getJSQueueThread()
                .runOnQueue(new Runnable() {
                    @Override
                    public void run() {
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadFailed || context != mReactContext) {
                                    return;
                                }
                                for (NativeModule module
                                        : context.getCatalystInstance().getNativeModules()) {
                                    module.onReactInitialized();
                                }
                            }
                        });
                    }
                });
    }

    private void onLoadFailed(final ReactIniter initer, Throwable e) {
        Log.e(TAG, "Loading JavaScript of " + initer.projectID + " failed", e);
        mLoadFailed = true;
        initer.errorMessage = e.getMessage();
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_RNX_LOAD_FAILED, initer));
            }
        });
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The context once the platform bundle is loaded, else null.
     */
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public LifecycleState getLifecycleState() {
        return mLifecycleState;
    }

    public void onHostStart() {
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostStart();
        }
    }

    /**
     * This stub calls onHostResume on the context on every call, even when the state is already
     * RESUMED. React Native's ReactInstanceManager passes it on only when coming from
     * BEFORE_RESUME or BEFORE_CREATE.
     */
    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        mLifecycleState = LifecycleState.RESUMED;
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostResume(activity);
        }
    }

    /**
     * This stub calls onHostPause on the context whatever the previous state. React Native pauses
     * only a RESUMED context, and first resumes then pauses one that was in BEFORE_CREATE.
     */
    public void onHostPause() {
        mLifecycleState = LifecycleState.BEFORE_RESUME;
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostPause();
        }
    }

    public void onHostStop() {
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostStop();
        }
    }

    /**
     * Only the current activity moves the instance to BEFORE_CREATE.
     */
    public void onHostDestroy(Activity activity) {
        if (activity != mCurrentActivity) {
            return;
        }
        mCurrentActivity = null;
        mLifecycleState = LifecycleState.BEFORE_CREATE;
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onNewIntent(intent);
        }
    }

    /**
     * Tears the instance down: the host is destroyed, every module gets onCatalystInstanceDestroy
     * and the JS thread stops.
     */
    public void destroy() {
        ReactApplicationContext context = mReactContext;
        mReactContext = null;
        mCurrentReactContext = null;
        mBundleLoader = null;
        if (context != null) {
            if (mLifecycleState != LifecycleState.BEFORE_CREATE) {
                context.onHostDestroy();
            }
            context.destroy();
        }
        mCurrentActivity = null;
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }
}
