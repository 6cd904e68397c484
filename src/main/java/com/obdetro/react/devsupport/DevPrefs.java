/*
 * Wraps the app's default SharedPreferences in static get and put helpers, and keeps two JSON
 * records in it: a list of HybridIdDetail entries under KEY_JS_BUNDLE_LOAD_WAY_DATA and a
 * LogSettingModule under KEY_RN_LOG. The preferences object is fetched once, lazily, from the
 * context in AppContextHolder, and all callers then share it. Each lookup parses the stored list
 * again, and getOrCreateHybridIdDetail appends a new entry and writes the whole list back. Stored
 * JSON that fails to parse is reset to an empty string, so the next read returns null instead of
 * failing again.
 */
package com.obdetro.react.devsupport;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.obdetro.react.devsupport.log.LogSettingModule;
import com.obdetro.react.utils.JsonConverter;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.JsonMapperHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用来控制开发者模式的SharedPreference实体类
 */

public class DevPrefs {

    //记录JSBundle加载方式的Key
    public static final String KEY_JS_BUNDLE_LOAD_WAY_DATA="key_js_bundle_load_way_data";
    //RN日志设置
    public static final String KEY_RN_LOG = "key_rn_log";
    public static final String KEY_MODULE_UELOG_LOGID = "key_module_uelog_logid";

    /**
     * Volatile so that, with the double check in getPrefs, no thread can see a partly published
     * reference.
     */
    private static volatile SharedPreferences prefs;

    public static SharedPreferences getPrefs() {
        if (prefs == null)
            synchronized (DevPrefs.class) {
                // Checked again under the lock because two threads can both pass the first check
                // before either assigns.
                if (prefs == null)
                    prefs = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
            }
        return prefs;
    }

    public static void putString(String key, String val) {
        // apply() writes to disk in the background, so this returns before the value is stored on
        // disk.
        getPrefs().edit().putString(key, val).apply();
    }

    /**
     * Same as putString, but commit() blocks until the write finishes. Use it when the value must
     * be on disk before the next step.
     */
    public static void putStringSync(String key, String val) {
        getPrefs().edit().putString(key, val).commit();
    }

    public static void remove(String key) {
        getPrefs().edit().remove(key).apply();
    }

    public static void putBoolean(String key, boolean val) {
        getPrefs().edit().putBoolean(key, val).apply();
    }

    public static void putInt(String key, int val) {
        getPrefs().edit().putInt(key, val).apply();
    }

    public static void putLong(String key, long val) {
        getPrefs().edit().putLong(key, val).apply();
    }

    public static void putFloat(String key, float val) {
        getPrefs().edit().putFloat(key, val).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return getPrefs().getInt(key, def);
    }

    public static String getString(String key, String def) {
        return getPrefs().getString(key, def);
    }

    public static long getLong(String key, long def) {
        return getPrefs().getLong(key, def);
    }

    public static float getFloat(String key, float def) {
        return getPrefs().getFloat(key, def);
    }

    /**
     * Returns the first entry whose id matches. It returns null for a null or empty id, when
     * nothing is stored or the JSON is unreadable, and when nothing matches. Nothing is written.
     */
    public static HybridIdDetail findHybridIdDetail(String hybridId) {
        if (hybridId == null || "".equals(hybridId)) {
            return null;
        }
        List<HybridIdDetail> hybridIdDetails = loadHybridIdDetails();
        if (hybridIdDetails == null) {
            return null;
        }
        for (HybridIdDetail hybridIdDetail : hybridIdDetails) {
            if (hybridId.equals(hybridIdDetail.hybridId)) {
                return hybridIdDetail;
            }
        }
        return null;
    }

    /**
     * Returns the stored entry for the id, or adds a new one and saves the list. A returned entry
     * is a copy parsed from JSON, so changing its fields does not change what is stored.
     */
    public static HybridIdDetail getOrCreateHybridIdDetail(String hybridId) {
        if (hybridId == null || "".equals(hybridId)) {
            return null;
        }
        List<HybridIdDetail> hybridIdDetails = loadHybridIdDetails();

        HybridIdDetail result;
        // Null means either no key or unreadable JSON that loadHybridIdDetails has just cleared,
        // so a one-entry list replaces it.
        if (hybridIdDetails == null) {
            hybridIdDetails = new ArrayList<>();
            result = new HybridIdDetail(hybridId);
            hybridIdDetails.add(result);
            putString(DevPrefs.KEY_JS_BUNDLE_LOAD_WAY_DATA, JsonConverter.toJson(hybridIdDetails));
        } else {
            for (HybridIdDetail hybridIdDetail : hybridIdDetails) {
                if (hybridId.equals(hybridIdDetail.hybridId)) {
                    return hybridIdDetail;
                }
            }
            result = new HybridIdDetail(hybridId);
            hybridIdDetails.add(result);
            // The whole list is serialized again with the new entry at the end.
            putString(DevPrefs.KEY_JS_BUNDLE_LOAD_WAY_DATA, JsonConverter.toJson(hybridIdDetails));
        }

        return result;
    }

    public static List<HybridIdDetail> loadHybridIdDetails() {
        // An empty string stands for "not stored", both for a missing key and after a reset.
        String localjson = DevPrefs.getString(DevPrefs.KEY_JS_BUNDLE_LOAD_WAY_DATA, "");
        if (!"".equals(localjson)) {
            try {
                ObjectMapper om = JsonMapperHolder.getMapper();
                // Builds a List<HybridIdDetail> type so Jackson creates HybridIdDetail objects,
                // not plain maps.
                JavaType type = om.getTypeFactory().constructParametricType(List.class, HybridIdDetail.class);
                return om.readValue(localjson, type);
            } catch (Exception e) {
                // Clearing bad JSON keeps every later call from hitting the same parse failure.
                DevPrefs.putString(DevPrefs.KEY_JS_BUNDLE_LOAD_WAY_DATA, "");
            }
        }

        return null;
    }

    public static LogSettingModule getLogSetting() {
        String localjson = DevPrefs.getString(DevPrefs.KEY_RN_LOG, "");
        if (!"".equals(localjson)) {
            try {
                ObjectMapper om = JsonMapperHolder.getMapper();
                // Filter map type is String to Boolean, so the filter values come back as
                // Booleans.
                MapLikeType filterMapType = om.getTypeFactory().constructMapLikeType(Map.class, String.class, Boolean.class);
                JavaType type = om.getTypeFactory().constructType(LogSettingModule.class, filterMapType);
                return om.readValue(localjson, type);
            } catch (Exception e) {
                // Same reset as for the hybrid list, so the next call returns null at once.
                DevPrefs.putString(DevPrefs.KEY_RN_LOG, "");
            }
        }
        return null;
    }
}
