package com.obdetro.debugbutton;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.evsafen.sdk.utils.JsonMapperHolder;
import com.obdetro.debugbutton.config.ConfigLoadCallback;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.config.DebugConfigManager;
import com.obdetro.debugbutton.surface.DebugPanel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The floating debug button of non-product builds. Each project's debug config is the asset
 * {@code debugbutton/<projectId>.json}; once one is loaded, every resumed screen shows the button,
 * which opens the {@link DebugPanel}. Item changes made there are reported to the project's
 * listener.
 */
public class DebugButtonManager {

    /**
     * Told the current values of all items of a project when one of them changed.
     */
    public interface ItemsListener {
        void onItemsChanged(Map<String, String> items);
    }

    private static final DebugButtonManager INSTANCE = new DebugButtonManager();

    private static final String BUTTON_TAG = "debug_button";

    private Application application;
    private final Map<String, ItemsListener> listeners = new ConcurrentHashMap<>();
    private WeakReference<Activity> resumed = new WeakReference<>(null);
    private boolean hidden;

    public static DebugButtonManager getInstance() {
        return INSTANCE;
    }

    void init(Application application) {
        this.application = application;
        DebugConfigManager.getInstance().init(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumed = new WeakReference<>(activity);
                updateButton(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumed.get() == activity) {
                    resumed = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Loads the debug config of {@code projectId} and tells {@code callback} how it went.
     * {@code mode} 0 is the default loading mode.
     */
    @SuppressWarnings("unchecked")
    public void load(String projectId, ConfigLoadCallback callback, int mode) {
        try (InputStream in = application.getAssets().open("debugbutton/" + projectId + ".json")) {
            Map<String, Object> config = JsonMapperHolder.getMapper().readValue(in, Map.class);
            DebugConfigManager.getInstance().putConfig(projectId, new ConfigModel(config));
        } catch (IOException | ClassCastException e) {
            callback.onFailure(e.toString());
            return;
        }
        callback.onSuccess();
        Activity activity = resumed.get();
        if (activity != null) {
            updateButton(activity);
        }
    }

    /**
     * The listener of a project's item changes; a later one replaces it (a reloaded project).
     */
    public void registerListener(String projectId, ItemsListener listener) {
        listeners.put(projectId, listener);
    }

    /**
     * Hides or shows the button, on the current screen and the next ones. Call on the main thread.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        Activity activity = resumed.get();
        if (activity != null) {
            updateButton(activity);
        }
    }

    /**
     * Moves a project's item to its next choice, keeps it and reports all its items.
     */
    public void changeItem(String projectId, String item) {
        DebugConfigManager configs = DebugConfigManager.getInstance();
        String value = configs.getItems(projectId).get(item);
        configs.setItem(projectId, item, configs.getConfigModels().get(projectId).nextChoice(item, value));
        ItemsListener listener = listeners.get(projectId);
        if (listener != null) {
            listener.onItemsChanged(configs.getItems(projectId));
        }
    }

    /**
     * Adds the button to the screen once a config is loaded, and shows or hides it.
     */
    private void updateButton(final Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View button = decor.findViewWithTag(BUTTON_TAG);
        if (button == null) {
            if (DebugConfigManager.getInstance().getConfigModels().isEmpty()) {
                return;
            }
            button = DebugPanel.createButton(activity);
            button.setTag(BUTTON_TAG);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugPanel.show(activity);
                }
            });
            decor.addView(button);
        }
        button.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
}
