// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The context of one React instance: a ContextWrapper that knows its project (fork), its
 * CatalystInstance, the hosting activity and its lifecycle. Calls to JavaScript modules are recorded
 * per context and can be read with getJSCalls().
 */
public class ReactContext extends ContextWrapper {

    /**
     * Fork: work that needs the current activity.
     */
    public interface CurrentActivitySynchronizeOperator {
        void operate(Activity activity);
    }

    /**
     * One call made from Java to a JavaScript module, e.g. RCTDeviceEventEmitter.emit(name, data).
     */
    public static final class JSCall {
        public final String module;
        public final String method;
        public final Object[] args;

        JSCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return module + "." + method + Arrays.toString(args);
        }
    }

    private final String mProjectID;
    private final List<JSCall> mJSCalls = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> mJSModules = new HashMap<>();
    private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<ActivityEventListener> mActivityEventListeners =
            new CopyOnWriteArraySet<>();
    private final List<CurrentActivitySynchronizeOperator> mPendingActivityOperators =
            new ArrayList<>();
    private CatalystInstance mCatalystInstance;
    private volatile WeakReference<Activity> mCurrentActivity;
    private volatile boolean mResumed;

    public ReactContext(Context base, String projectID) {
        super(base);
        mProjectID = projectID;
    }

    public void initializeWithInstance(CatalystInstance catalystInstance) {
        mCatalystInstance = catalystInstance;
    }

    public CatalystInstance getCatalystInstance() {
        return mCatalystInstance;
    }

    /**
     * Fork: the project (ReactIniter.projectID) this instance runs.
     */
    public String getProjectID() {
        return mProjectID;
    }

    /**
     * Returns an implementation of the module whose calls are recorded instead of run.
     */
    public synchronized <T extends JavaScriptModule> T getJSModule(final Class<T> moduleInterface) {
        Object module = mJSModules.get(moduleInterface);
        if (module == null) {
            module = Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                    new Class<?>[]{moduleInterface}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args)
                                throws Throwable {
                            if (method.getDeclaringClass() == Object.class) {
                                return method.invoke(this, args);
                            }
                            mJSCalls.add(new JSCall(moduleInterface.getSimpleName(),
                                    method.getName(), args == null ? new Object[0] : args));
                            return null;
                        }
                    });
            mJSModules.put(moduleInterface, module);
        }
        return moduleInterface.cast(module);
    }

    /**
     * The calls made to JavaScript modules of this context so far, oldest first.
     */
    public List<JSCall> getJSCalls() {
        return new ArrayList<>(mJSCalls);
    }

    /**
     * The registered native module that is an instance of the class, or null.
     */
    public <T> T getNativeModule(Class<T> moduleClass) {
        return mCatalystInstance == null ? null : mCatalystInstance.getNativeModule(moduleClass);
    }

    public Activity getCurrentActivity() {
        WeakReference<Activity> ref = mCurrentActivity;
        return ref == null ? null : ref.get();
    }

    /**
     * Fork: runs the operator now if there is a current activity, else when one resumes.
     */
    public void getCurrentActivitySynchronized(CurrentActivitySynchronizeOperator operator) {
        Activity activity;
        synchronized (mPendingActivityOperators) {
            activity = getCurrentActivity();
            if (activity == null) {
                mPendingActivityOperators.add(operator);
                return;
            }
        }
        operator.operate(activity);
    }

    public void runOnUiQueueThread(Runnable runnable) {
        UiThreadUtil.runOnUiThread(runnable);
    }

    /**
     * A listener added while the host is resumed gets onHostResume on the main thread.
     */
    public void addLifecycleEventListener(final LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
        if (mResumed) {
            runOnUiQueueThread(new Runnable() {
                @Override
                public void run() {
                    if (mLifecycleEventListeners.contains(listener)) {
                        listener.onHostResume();
                    }
                }
            });
        }
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.remove(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.remove(listener);
    }

    public void onHostStart() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostStart();
        }
    }

    public void onHostResume(Activity activity) {
        List<CurrentActivitySynchronizeOperator> pending;
        synchronized (mPendingActivityOperators) {
            mCurrentActivity = new WeakReference<>(activity);
            pending = new ArrayList<>(mPendingActivityOperators);
            mPendingActivityOperators.clear();
        }
        mResumed = true;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
        for (CurrentActivitySynchronizeOperator operator : pending) {
            operator.operate(activity);
        }
    }

    public void onHostPause() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostStop() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostStop();
        }
    }

    public void onHostDestroy() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    /**
     * Destroys the CatalystInstance: every native module gets onCatalystInstanceDestroy.
     */
    public void destroy() {
        if (mCatalystInstance != null) {
            mCatalystInstance.destroy();
        }
    }
}
