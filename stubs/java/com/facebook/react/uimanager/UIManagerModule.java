// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The native module that creates views by React tag with the view managers of the instance,
 * resolves them and dispatches their events.
 */
public class UIManagerModule extends ReactContextBaseJavaModule {

    private final List<ViewManager> mViewManagers;
    private final EventDispatcher mEventDispatcher;
    private final Map<Integer, View> mViews = new HashMap<>();
    private final Map<Integer, ViewManager> mViewManagersByTag = new HashMap<>();

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        super(reactContext);
        mViewManagers = viewManagers;
        mEventDispatcher = new EventDispatcher(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    /**
     * Creates a view with the manager named className, on the main thread, as JavaScript would;
     * the view's id is its tag.
     */
    public synchronized View createView(int tag, String className) {
        for (ViewManager manager : mViewManagers) {
            if (manager.getName().equals(className)) {
                Activity activity = getCurrentActivity();
                Context base = activity != null ? activity : getReactApplicationContext();
                View view = manager.createView(
                        new ThemedReactContext(getReactApplicationContext(), base));
                view.setId(tag);
                mViews.put(tag, view);
                mViewManagersByTag.put(tag, manager);
                return view;
            }
        }
        throw new IllegalViewOperationException("No ViewManager named " + className);
    }

    public synchronized View resolveView(int tag) {
        View view = mViews.get(tag);
        if (view == null) {
            throw new IllegalViewOperationException(
                    "Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }

    /**
     * Removes the view; its manager gets onDropViewInstance.
     */
    public synchronized void dropView(int tag) {
        View view = resolveView(tag);
        mViews.remove(tag);
        mViewManagersByTag.remove(tag).onDropViewInstance(view);
    }
}
