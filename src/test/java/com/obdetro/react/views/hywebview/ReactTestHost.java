package com.obdetro.react.views.hywebview;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactQueueConfiguration;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A React instance for view tests that don't start the app: the context, its bridge and a
 * UIManager with the given view managers, joined as the host joins them.
 */
public final class ReactTestHost {
    public final ReactApplicationContext context;
    public final UIManagerModule uiManager;

    public ReactTestHost(ViewManager... managers) {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), "test");
        CatalystInstance instance = new CatalystInstance(context, new ReactQueueConfiguration(null));
        context.initializeWithInstance(instance);
        uiManager = new UIManagerModule(context, Arrays.asList(managers));
        instance.addNativeModules(Collections.singletonList(uiManager));
    }

    /** Starts an activity and makes it the host's current one. */
    public Activity resume() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        return activity;
    }

    /** The arguments of the calls to JS made with this method name, oldest first. */
    public List<Object[]> calls(String method) {
        List<Object[]> out = new ArrayList<>();
        for (ReactContext.JSCall call : context.getJSCalls()) {
            if (call.method.equals(method)) {
                out.add(call.args);
            }
        }
        return out;
    }

    /** Calls a method of a JavaScript interface object the way the page does; it must be exposed. */
    public static void callJs(Object jsInterface, String method, String arg) throws Exception {
        Method m = jsInterface.getClass().getMethod(method, String.class);
        if (!m.isAnnotationPresent(JavascriptInterface.class)) {
            throw new AssertionError(method + " is not exposed to the page");
        }
        m.setAccessible(true);
        m.invoke(jsInterface, arg);
    }
}
