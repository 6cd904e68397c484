package com.obdetro.debugbutton.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loaded debug configs by project id, with the build type and item values the developer chose.
 * The choices are kept in the preferences {@code debug_button_config}, so they survive a restart.
 */
public class DebugConfigManager {

    private static final String PREFS_NAME = "debug_button_config";

    private static final DebugConfigManager INSTANCE = new DebugConfigManager();

    private final Map<String, ConfigModel> configModels = new ConcurrentHashMap<>();
    private final Map<String, String> buildTypeNames = new ConcurrentHashMap<>();
    private SharedPreferences prefs;

    public static DebugConfigManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public Map<String, ConfigModel> getConfigModels() {
        return configModels;
    }

    /**
     * The chosen build type name of each project.
     */
    public Map<String, String> getBuildTypeNames() {
        return buildTypeNames;
    }

    /**
     * Keeps a loaded config. A build type chosen before stays chosen while the config still has it.
     */
    public void putConfig(String projectId, ConfigModel model) {
        configModels.put(projectId, model);
        String chosen = prefs.getString(projectId + "/buildType", null);
        String name = chosen != null && model.mBuildTypeNameAndValues.containsKey(chosen)
                ? chosen : model.mDefaultBuildTypeName;
        if (name != null) {
            buildTypeNames.put(projectId, name);
        }
    }

    public void setBuildTypeName(String projectId, String name) {
        buildTypeNames.put(projectId, name);
        prefs.edit().putString(projectId + "/buildType", name).apply();
    }

    /**
     * The current value of each item of the project, in config order; an item never set has its
     * first choice.
     */
    public Map<String, String> getItems(String projectId) {
        Map<String, String> items = new LinkedHashMap<>();
        ConfigModel model = configModels.get(projectId);
        if (model != null) {
            for (Map.Entry<String, List<String>> item : model.mItems.entrySet()) {
                String value = prefs.getString(projectId + "/item/" + item.getKey(), null);
                items.put(item.getKey(), item.getValue().contains(value) ? value : item.getValue().get(0));
            }
        }
        return items;
    }

    public void setItem(String projectId, String item, String value) {
        prefs.edit().putString(projectId + "/item/" + item, value).apply();
    }
}
