/*
 * Connects the debug-button tooling to one React instance, but only when GlobalEnv does not report
 * a production build. The constructor records the instance's project ID and subscribes to debug
 * item changes, which sendMap forwards to JS as DebugItemsChange. It also registers a receiver
 * that relays a toggle Intent to JS as a JSLogEnable event. onCatalystInstanceDestroy removes that
 * receiver. getConstants gives JS the build type and, when a config exists for the project, its
 * constants and log flag. In production no listener or receiver is created and mProjectID stays
 * null.
 */
package com.obdetro.react.modules.debugtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.config.DebugConfigManager;
import com.obdetro.react.devsupport.log.ReactLogHelper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.ThreadUtils;

import java.util.Map;

import javax.annotation.Nullable;

public class DebugToolModule extends ReactContextBaseJavaModule {
    public static final String NAME = "DebugTool";
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The project ID of the owning instance, used as the key into the debug button and config
     * registries. It is null in production builds.
     */
    public String mProjectID;

    public DebugToolModule(ReactApplicationContext reactContext) {
        super(reactContext);
        if (!GlobalEnv.isProduct()) {
            mProjectID = getReactApplicationContext().getProjectID();
            DebugButtonManager.getInstance().registerListener(mProjectID, new DebugButtonManager.ItemsListener() {
                @Override
                public void onItemsChanged(Map<String, String> map) {
                    // The change can arrive while the instance has no catalyst instance, and
                    // emitting then would fail, so the change is skipped.
                    if (getReactApplicationContext() != null && getReactApplicationContext().getCatalystInstance() != null) {
                        sendMap(map);
                    }
                }
            });
            //收到切换广播后，发送JSLogEnable事件给JS
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An Intent without the "enable" extra turns JS logging off.
                    boolean enable = intent.getBooleanExtra("enable", false);
                    getReactApplicationContext().getCatalystInstance().getJSModule(RCTNativeAppEventEmitter.class).emit("JSLogEnable", enable);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            // The action is built from the class name, so a sender must use exactly
            // "com.obdetro.react.modules.debugtool.DebugToolModule_TOGGLE_JS_LOG_ACTION".
            intentFilter.addAction(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION");
            // The receiver stays registered until onCatalystInstanceDestroy runs.
            reactContext.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }


    @Override
    public void onCatalystInstanceDestroy() {
        // The receiver is null in production, where it was never registered.
        if (mBroadcastReceiver != null) {
            AppContextHolder.getContext().unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Monkey测试时隐藏或展示调试按钮
     *
     * @param hidden true为隐藏，false为展示
     */
    @ReactMethod
    public void hideForMonkeyTest(final boolean hidden) {
        if (!GlobalEnv.isProduct()) {
            // Bridge methods are not called on the main thread, so setHidden is posted to the main
            // handler and runs there.
            ThreadUtils.getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    DebugButtonManager.getInstance().setHidden(hidden);
                }
            });
        }
    }

    private void sendMap(Map<String, String> map) {
        if (map != null) {
            WritableMap itemsMap = Arguments.createMap();
            // Each entry is copied as a string pair into a bridge map, because a Java Map cannot
            // be emitted to JS directly.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                itemsMap.putString(entry.getKey(), entry.getValue());
            }
            getReactApplicationContext().getCatalystInstance().getJSModule(RCTNativeAppEventEmitter.class).emit("DebugItemsChange", itemsMap);
        }
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Production returns empty Constants and never reads the debug config.
        if (GlobalEnv.isProduct()) {
            return MapBuilder.<String, Object>of("Constants", "", "BuildType", "Prod");
        } else {
            // Outside production this resolves to "Beta" when GlobalEnv reports beta, and to "Dev"
            // otherwise.
            String type; //Prod Beta Dev
            if (GlobalEnv.isProduct()) {
                type = "Prod";
            } else if (GlobalEnv.isBeta()) {
                type = "Beta";
            } else {
                type = "Dev";
            }
            // Any failure falls back to empty Constants and omits the JsLog key. For example, a
            // project with no ConfigModel makes configModel null, and the dereference throws.
            try {
                String buildTypeName = DebugConfigManager.getInstance().getBuildTypeNames().get(mProjectID);
                ConfigModel configModel = DebugConfigManager.getInstance().getConfigModels().get(mProjectID);
                // JsLog is whether ReactLogHelper currently allows the "PERFORMANCE_LOG" tag.
                return MapBuilder.<String, Object>of("Constants", configModel.mBuildTypeNameAndValues.get(buildTypeName), "BuildType", type, "JsLog", ReactLogHelper.getInstance().shouldLog("PERFORMANCE_LOG", ""));
            } catch (Exception e) {
                return MapBuilder.<String, Object>of("Constants", "", "BuildType", type);
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
