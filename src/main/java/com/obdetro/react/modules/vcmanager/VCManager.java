/*
 * Exposes RNXViewControllerManager so JavaScript can open, return to and close React screens, read
 * and record a view history, exchange scheme calls and toggle auto-rotation. Screens are Android
 * activities tracked by ActivityHolder records, keyed by integer tags passed in as strings. The
 * back and close calls refuse any activity whose project id differs from this module's React
 * context. Opening, returning and closing are posted to the UI thread, while the history, scheme
 * and rotation calls run on the calling thread.
 */
package com.obdetro.react.modules.vcmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.activityfork.ActivityForkManager;
import com.obdetro.react.init.ModuleRegistry;
import com.obdetro.react.init.ReactAppInitializer;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.modules.scheme.SchemeManager;
import com.evsafen.sdk.utils.ActivityHolder;
import com.evsafen.sdk.utils.ActivityMonitorInit;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class VCManager extends ReactContextBaseJavaModule {

    /**
     * Created lazily for the first activity that enables auto-rotation and then kept, so later
     * calls reuse that activity's listener even if the current activity has changed.
     */
    private AutoRotationListener mOrientationListener;

    public VCManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXViewControllerManager";
    }

    @ReactMethod
    public void openNewVC(String moduleName, final ReadableMap params, final Callback callback) {
        // The callback receives a map with ret set to true, and only from onInitComplete.
        getReactApplicationContext().runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                new ReactAppInitializer() {
                    /**
                     * 获得ReactIniter的实现
                     */
                    @Override
                    protected ReactIniter createIniter() {
                        // The new screen inherits this module's project id, and params become its
                        // launch options as a HashMap.
                        return ReactIniter.getBuilder()
                                .setProjectId(VCManager.this.getReactApplicationContext().getProjectID())
                                .setModuleName(moduleName)
                                .setLaunchOptions((HashMap) Arguments.toHashMap(params))
                                .build();
                    }

                    @Override
                    protected void onActivityForked(final ReactIniter initer, final Class activityClass) {
                        // init native content start react activity
                        ActivityMonitorInit.register(new ActivityMonitorInit.ForegroundListener() {
                            @Override
                            public boolean onBackground() {
                                return false;
                            }

                            @Override
                            public boolean onForeground() {
                                // start activity with empty anim.
                                Activity activity = ActivityHolder.getTopActivity();
                                Intent intent;
                                if (activity != null) {
                                    // start react activity with activity context and projectId
                                    intent = new Intent(activity, activityClass);
                                    intent.putExtra("INTENT_REACT_INITER", initer);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(0, 0);
                                } else {
                                    // start react activity with application context and projectId
                                    Application application = AppContextHolder.getApplication();
                                    intent = new Intent(application, activityClass);
                                    intent.putExtra("INTENT_REACT_INITER", initer);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    application.startActivity(intent);
                                }
                                return true;
                            }
                        }, true);
                    }

                    /**
                     * rn 模块初始化完成后执行
                     */
                    @Override
                    protected void onInitComplete() {
                        WritableMap resultData = Arguments.createMap();
                        resultData.putBoolean("ret", true);
                        callback.invoke(resultData);
                    }

                }.execute();
            }
        });
    }

    @ReactMethod
    public void backToVC(final String index) {
        getReactApplicationContext().runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityHolder.getTopActivity();
                if (activity == null) {
                    Logger.e(TAG, "backToVC(): Cannot find top activity");
                    return;
                }

                // The index is parsed with Integer.valueOf, so a non-numeric string throws
                // NumberFormatException inside this UI runnable.
                ActivityHolder.ActivityRecord record = ActivityHolder.getRecord(Integer.valueOf(index));
                if (record == null) {
                    Logger.e(TAG, "backToVC(): Can not find this activity in activity stack");
                    return;
                }
                // Only activities whose class ActivityForkManager maps to this module's project
                // can be returned to.
                if (!ActivityForkManager.getInstance().getProjectId(record.activityClass).equals(getReactApplicationContext().getProjectID())) {
                    Logger.e(TAG, "backToVC(): Only can back to own Activity");
                    return;
                }
                Intent intent = new Intent(activity, record.activityClass);
                // CLEAR_TOP with SINGLE_TOP brings the existing instance forward and finishes the
                // activities above it, instead of creating a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
        });
    }

    @ReactMethod
    public void closeCurrentVC() {
        // Closes the activity from getCurrentActivity, not the top of ActivityHolder, and only if
        // it is a ReactActivity of the same project.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    Logger.e(TAG, "closeCurrentVC(): Cannot get activity");
                    return;
                }

                if (!(activity instanceof ReactActivity)) {
                    Logger.e(TAG, "closeCurrentVC(): Only can close own Activity");
                    return;
                }

                if (!((ReactActivity) activity).getProjectID().equals(getReactApplicationContext().getProjectID())) {
                    Logger.e(TAG, "closeCurrentVC(): Only can close own Activity");
                    return;
                }

                activity.finish();
            }
        });
    }

    @ReactMethod
    public void queryViewHistory(final Promise promise) {
        // Each registered module is reported with its name, its bundleName as projectId and its
        // numeric id as a string tag, the same string form that recordViewHistory parses back with
        // Integer.valueOf.
        List<ModuleRegistry.ModuleInfo> moduleInfos = ModuleRegistry.getInstance().listModules();
        WritableArray modules = Arguments.createArray();
        for (ModuleRegistry.ModuleInfo info : moduleInfos) {
            WritableMap moduleMap = Arguments.createMap();
            moduleMap.putString("name", info.moduleName);
            moduleMap.putString("projectId", info.bundleName);
            moduleMap.putString("tag", "" + info.id);
            modules.pushMap(moduleMap);
        }
        promise.resolve(modules);
    }

    @ReactMethod
    public void recordViewHistory(final String tag, final ReadableArray modules, final Promise promise) {
        List<String> viewList = new ArrayList<>();
        // Names are copied in array order, so tag "3" with ["A","B"] passes [A, B] to
        // setModuleListFor under 3.
        for (int i = 0; i < modules.size(); i++) {
            viewList.add(modules.getString(i));
        }
        ModuleRegistry.getInstance().setModuleListFor(Integer.valueOf(tag), viewList);
        promise.resolve("succ");
    }

    @ReactMethod
    public void sendScheme(String scheme, final Promise pendingPromise) {
        SchemeManager.getInstance().sendScheme(scheme, new SchemeManager.SchemeCallback() {
            @Override
            public void onResult(int status, JSONObject data) {
                // Status -1, the value schemeCallBack passes to handleCallback when data is
                // present, resolves with the data. Any other status rejects with errorCode (0 when
                // missing) as the code and errorMsg as the message, using an empty object when
                // data is null.
                if (status == -1) {
                    pendingPromise.resolve(Arguments.fromJsonObject(data));
                } else {
                    JSONObject error = data != null ? data : new JSONObject();
                    int errorCode = error.optInt("errorCode");
                    pendingPromise.reject(String.valueOf(errorCode), error.optString("errorMsg"));
                }
            }
        });
    }

    @ReactMethod
    public void schemeCallBack(String scheme, ReadableMap params) {
        // A data key that is missing or explicitly null selects status 0; either way the whole
        // params map, not only data, is forwarded.
        if (params.hasKey("data") && params.getType("data") != ReadableType.Null) {
            SchemeManager.getInstance().handleCallback(scheme, -1, Arguments.toJsonObject(params));
        } else {
            SchemeManager.getInstance().handleCallback(scheme, 0, Arguments.toJsonObject(params));
        }
    }

    @ReactMethod
    public void closeVC(final String viewTag) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the activity recorded under viewTag rather than the current one, under
                // the same ReactActivity and project checks as closeCurrentVC.
                ActivityHolder.ActivityRecord record = ActivityHolder.getRecord(Integer.valueOf(viewTag));
                Activity activity = record == null ? null : record.getActivity();
                if (activity == null) {
                    Logger.e(TAG, "closeVC(): Cannot get activity instance");
                    return;
                }

                if (!(activity instanceof ReactActivity)) {
                    Logger.e(TAG, "closeVC(): Only can close own Activity");
                    return;
                }

                if (!((ReactActivity) activity).getProjectID().equals(getReactApplicationContext().getProjectID())) {
                    Logger.e(TAG, "closeVC(): Only can close own Activity");
                    return;
                }

                activity.finish();
            }
        });
    }

    @ReactMethod
    public void setCurrentVCAutoRotation(boolean isAuto, int rotation, Promise promise) {
        // Runs on the calling thread; with no current activity the promise rejects with code 1.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("1", "app in background");
        } else {
            if (isAuto) {
                if (mOrientationListener == null) {
                    mOrientationListener = new AutoRotationListener(activity);
                }
                mOrientationListener.enable();
            } else {
                // Disabling before any enable is a no-op, because no listener exists yet.
                if (mOrientationListener != null) {
                    mOrientationListener.disable();
                }
            }
            promise.resolve(true);
        }
    }

    public static final String TAG = "VCManager";
}
