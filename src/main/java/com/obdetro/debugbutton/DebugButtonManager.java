package com.obdetro.debugbutton;

import android.app.Application;

import com.obdetro.debugbutton.config.ConfigLoadCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The floating debug button of non-product builds. Each project's debug config is the asset
 * {@code debugbutton/<projectId>.json}.
 */
public class DebugButtonManager {
    private static final DebugButtonManager INSTANCE = new DebugButtonManager();

    private Application application;
    private final Map<String, JSONObject> configs = new HashMap<>();

    public static DebugButtonManager getInstance() {
        return INSTANCE;
    }

    void init(Application application) {
        this.application = application;
    }

    /**
     * Loads the debug config of {@code projectId} and tells {@code callback} how it went.
     * {@code mode} 0 is the default loading mode.
     */
    public void load(String projectId, ConfigLoadCallback callback, int mode) {
        try (InputStream in = application.getAssets().open("debugbutton/" + projectId + ".json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            configs.put(projectId, new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            callback.onFailure(e.toString());
            return;
        }
        callback.onSuccess();
    }
}
