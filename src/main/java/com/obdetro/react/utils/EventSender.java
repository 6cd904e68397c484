package com.obdetro.react.utils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.ReactInitManager;

import java.util.List;

/**
 * Sends events to JavaScript: to one project, or to every loaded project.
 */
public class EventSender {

    public static void sendEvent(ReactContext context, String projectId, String eventName, Object params) {
        sendEvent(context, projectId, eventName, params, false);
    }

    /**
     * With {@code broadcast} every loaded project gets the event; otherwise the project
     * {@code projectId}, or {@code context} while that project is not loaded.
     */
    public static void sendEvent(ReactContext context, String projectId, String eventName, Object params,
                                 boolean broadcast) {
        if (broadcast) {
            List<ReactInstanceManager> managers = ReactInitManager.getInstance().getLoadedManagers();
            if (managers != null) {
                for (ReactInstanceManager manager : managers) {
                    emit(manager.getCurrentReactContext(), eventName, params);
                }
            }
            return;
        }
        ReactInstanceManager manager = ReactInitManager.getInstance().getReactInstanceManager(projectId);
        ReactContext target = manager == null ? null : manager.getCurrentReactContext();
        emit(target != null ? target : context, eventName, params);
    }

    private static void emit(ReactContext context, String eventName, Object params) {
        if (context != null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }
}
