/*
 * A React Native bridge module, registered with JS as RNXBroadCastManager, that relays broadcasts.
 * sendBroadcast forwards a JS event either to the one React instance that ReactInitManager holds
 * for a project ID, or to every loaded instance when no ID is given. sendEvent then emits the
 * event through the device event emitter of that instance's current context. sendNativeBroadcast
 * instead copies the map into Intent extras and sends the Intent through LocalBroadcastManager,
 * which reaches only receivers inside this app's process.
 */
package com.obdetro.react.modules.broadcast;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.ReactInitManager;

import java.util.List;

/**
 * 广播模块
 */
public class BroadcastModule extends ReactContextBaseJavaModule {

    private static final String NAME = "RNXBroadCastManager";

    public BroadcastModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void sendBroadcast(String eventName, ReadableMap param, String projectID) {
        // A null or empty projectID means "all loaded instances". An ID with no matching manager
        // drops the event without any error reaching JS.
        if (!TextUtils.isEmpty(projectID)) {
            ReactInstanceManager instanceManager = ReactInitManager.getInstance().getReactInstanceManager(projectID);
            if (instanceManager != null) {
                sendEvent(instanceManager, eventName, Arguments.fromReadableMap(param));
            }
        } else {
            List<ReactInstanceManager> managers = ReactInitManager.getInstance().getLoadedManagers();
            if (managers != null) {
                for (ReactInstanceManager manager : managers) {
                    // The map is converted anew inside the loop, so each instance is handed its
                    // own map object rather than one shared copy.
                    sendEvent(manager, eventName, Arguments.fromReadableMap(param));
                }
            }
        }

    }


    private void sendEvent(ReactInstanceManager manager, String eventName, ReadableMap params) {
        ReactContext reactContext = manager.getCurrentReactContext();
        // An instance that has not created its React context yet gets no event, and the event is
        // not queued for it.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    @ReactMethod
    public void sendNativeBroadcast(String action, ReadableMap param) {
        // An empty action sends nothing.
        if (!TextUtils.isEmpty(action)) {
            LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(getReactApplicationContext());
            Intent intent = new Intent();
            intent.setAction(action);
            Bundle bundle = Arguments.toBundle(param);
            // Extras are added only when the conversion produced a bundle, so a null param still
            // sends a bare Intent with just the action.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            broadcast.sendBroadcast(intent);
        }
    }
}
