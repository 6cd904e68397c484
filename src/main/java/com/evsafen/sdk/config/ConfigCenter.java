/*
 * Keeps one process-wide JSON configuration and refreshes it from a server. startPolling first
 * loads files/config_center.json, or the bundled asset of the same name when that file is missing.
 * It then posts a request carrying pid, vid and gid. A non-empty response that differs from the
 * current text is written back to the file, replaces the in-memory copy and notifies listeners.
 * The typed getters read the in-memory copy and fall back to their default when it is absent, the
 * key is missing or the value cannot be coerced.
 */
package com.evsafen.sdk.config;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bean.BaseResModel;
import com.evsafen.sdk.info.GidHelper;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ThreadUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用配置中心:
 * 1.从服务端拉取配置(可定时重复)并保存到files目录下的config_center.json
 * 1.1 第一次本地加载 查找cache目录是否有configCenter,如果有 移除掉;读取files下的configCenter
 * 1.2 如果无此文件 读取assets目录下的 config_center.json
 * 2.解析成json 对外提供
 */
public class ConfigCenter {

    private static final String TAG = "ConfigCenter";

    private static final String UTF8_CHARSET = "UTF-8";

    /**
     * The endpoint is fixed once, when the class loads, from GlobalEnv.isProduct().
     */
    private static final String CONFIG_URL = GlobalEnv.isProduct() ? "https://ms.production.example/app/configs/getConfig" : "http://ms.test.example/app/configs/getConfig";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ConfigCenter instance;

    /**
     * The parsed configuration that the getters read; it stays null until a load or update parses
     * successfully.
     */
    private JSONObject localConfig;
    /**
     * The raw text of the current configuration, used only to spot a server response that matches
     * it.
     */
    private String localConfigText;
    /**
     * Set by startPolling before the first request is sent; updateLocalConfig writes to it.
     */
    private File localConfigFile;

    /**
     * Copy-on-write, so listeners may be added or removed on any thread, even while they are
     * notified on the OkHttp callback thread.
     */
    private Set<ConfigListener> listeners = new CopyOnWriteArraySet<>();

    private ConfigCenter() {
    }

    public static ConfigCenter getInstance() {
        if (instance == null) {
            synchronized (ConfigCenter.class) {
                if (instance == null) {
                    instance = new ConfigCenter();
                }
            }
        }
        return instance;
    }

    /**
     * A leftover copy in the cache directory is deleted first. Once the copy under files exists,
     * it is used instead of the asset.
     */
    public void startPolling(final Context context, final long time) {
        //删除缓存文件
        File cacheFile = new File(context.getCacheDir(), "config_center.json");
        if (cacheFile.isFile()) {
            cacheFile.delete();
        }
        localConfigFile = new File(context.getFilesDir(), "config_center.json");
        if (!localConfigFile.exists()) {
            loadAssetConfig(context, "config_center.json");
        } else {
            loadLocalConfig(context);
        }

        // The local load runs synchronously, so the getters work as soon as this returns; the
        // server request then completes in the background.
        requestServerConfig(context, time);
    }

    private void requestServerConfig(final Context context, final long time) {
        // The next run is posted before this request is sent, so polling continues whether or not
        // this request fails. A time of zero or less, such as the default 0, makes a single
        // request; postDelayed takes the delay in milliseconds.
        if (time > 0) {
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestServerConfig(context, time);
                }
            }, time);
        }

        JSONObject params = new JSONObject();
        // If a put fails, the request is still sent with whatever keys were added before it.
        try {
            params.put("pid", GlobalEnv.getPid());
            params.put("vid", GlobalEnv.getVid());
            params.put("gid", GidHelper.getInstance(context).getGid());
        } catch (JSONException e) {
            Logger.debug(TAG, "requestServerConfig param exception msg:" + e.getMessage());
        }
        OkHttpClient ok = HttpClientHolder.getClient();
        Request.Builder builder = new Request.Builder();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), params.toString());
        Request request = builder.url(CONFIG_URL).post(requestBody).build();

        // enqueue runs these callbacks on an OkHttp worker thread, so file writes and listener
        // calls happen off the main thread.
        ok.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn(TAG, "requestServerConfig onFailure,msg:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    Logger.warn(TAG, "requestServerConfig onResponse response.isSuccessful() false");
                    return;
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                String message = response.body().source().readString(Charset.forName(UTF8_CHARSET));

                ObjectMapper objectMapper = new ObjectMapper();
                // Jackson reads the envelope with data as an untyped map. A malformed body throws
                // here and ends the callback without changing anything.
                BaseResModel<Map> map = objectMapper.readValue(message, new TypeReference<BaseResModel<Map>>() {
                });
                JSONObject configJson;
                // A missing or empty data object keeps the current configuration rather than
                // clearing it.
                if (map.data == null || map.data.isEmpty()) { //无配置
                    Logger.debug(TAG, String.format("cant get config for app with pid:%s vid:%s ", GlobalEnv.getPid(), GlobalEnv.getVid()));
                    return;
                }
                // The map is written back to a string and reparsed into org.json types, which is
                // what the getters use.
                String configJsonStr = objectMapper.writeValueAsString(map.data);
                try {
                    configJson = new JSONObject(configJsonStr);
                } catch (JSONException e) {
                    Logger.warn(TAG, "Cannot parse json: " + configJsonStr);
                    return;
                }
                // The comparison is on text. A local file formatted differently from
                // JSONObject.toString, such as a pretty-printed asset, is rewritten once even when
                // the content is the same. After that, localConfigText holds the compact form and
                // matching responses are skipped.
                if (localConfigText != null && localConfigText.equals(configJson.toString())) {
                    Logger.debug(TAG, "服务端配置和本地配置相同");
                    //无需更新
                    return;
                }
                //更新最新配置
                updateLocalConfig(context, configJson.toString());
            }
        });

    }

    /**
     * The file is written first, replacing its contents. Only after a successful write are the
     * in-memory config and text replaced and listeners notified, so an IOException leaves the
     * in-memory copy unchanged.
     */
    private void updateLocalConfig(Context context, String json) {

        File file = localConfigFile;

        BufferedSink bufferedSink = null;
        try {
            bufferedSink = Okio.buffer(Okio.sink(file));
            bufferedSink.writeString(json, Charset.forName(UTF8_CHARSET));
            bufferedSink.flush();
            Logger.debug(TAG, "配置写入成功:" + json);

            try {
                localConfig = new JSONObject(json);
                localConfigText = json;
                notifyListeners();
            } catch (JSONException e) {
                Logger.warn(TAG, "updateLocalConfig 解析json报错,msg:" + e.getMessage());
            }


        } catch (IOException e) {
            Logger.warn(TAG, "updateLocalConfig 更新本地配置报错,msg:" + e.getMessage());
        } finally {
            FileUtil.closeQuietly(bufferedSink);
        }

    }

    /**
     * A listener that throws stops the remaining listeners from being notified in that round.
     */
    private void notifyListeners() {
        // Iterates a snapshot, so a listener added or removed meanwhile takes effect next time.
        for (ConfigListener l : listeners) {
            l.onConfigUpdated();
        }
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only the missing-file case is caught here; read errors are handled in readLocalConfig, which
     * also closes the source.
     */
    private void loadLocalConfig(Context context) {
        try {
            BufferedSource buffer = Okio.buffer(Okio.source(localConfigFile));
            readLocalConfig(context, buffer);
            return;
        } catch (FileNotFoundException ex) {
            Logger.warn(TAG, "读取本地配置错误,msg:" + ex.getMessage());
        }
    }


    private void loadAssetConfig(Context context, String file) {
        try {
            BufferedSource buffer = Okio.buffer(Okio.source(context.getAssets().open(file)));
            readLocalConfig(context, buffer);
            return;
        } catch (IOException ex) {
            Logger.warn(TAG, "读取本地配置错误,msg:" + ex.getMessage());
        }
    }

    /**
     * localConfigText is replaced even if parsing fails. In that case localConfig keeps its
     * previous value, which is null on the first load.
     */
    private void readLocalConfig(Context context, BufferedSource bufferedSource) {

        try {
            String localConfigJsonText = bufferedSource.readString(Charset.forName(UTF8_CHARSET));
            localConfigText = localConfigJsonText;
            try {
                localConfig = new JSONObject(localConfigText);
            } catch (JSONException ex) {
                Logger.warn(TAG, "解析本地配置错误,msg:" + ex.getMessage());
            }

        } catch (IOException ex) {
            Logger.warn(TAG, "读取本地配置错误,msg:" + ex.getMessage());
        } finally {
            FileUtil.closeQuietly(bufferedSource);
        }
    }


    /**
     * 获取全局配置
     */
    public JSONObject getConfig() {
        // Returns the live object, not a copy; the result is null if nothing has parsed yet.
        return localConfig;
    }


    /**
     * 获取配置项 JSONObject 当解析出错时为null
     */
    public JSONObject getJsonObject(String key) {
        // Same lookup and null fallback as getJsonObjectOrNull.
        return getValue(key, JSONObject.class, null);
    }


    /**
     * 获取配置项 String 当解析出错时为defaultValue
     */
    public String getString(String key, String defaultValue) {
        return getValue(key, String.class, defaultValue);
    }


    /**
     * 获取配置项 boolean 当解析出错时为defaultValue
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return getValue(key, Boolean.class, defaultValue);
    }

    /**
     * 获取配置项 int 当解析出错时为defaultValue
     */
    public int getInt(String key, int defaultValue) {
        return getValue(key, Integer.class, defaultValue);
    }

    /**
     * 获取配置项 double 当解析出错时为defaultValue
     */
    public double getDouble(String key, double defaultValue) {
        return getValue(key, Double.class, defaultValue);
    }


    /**
     * 获取配置项 long 当解析出错时为defaultValue
     */
    public long getLong(String key, long defaultValue) {
        return getValue(key, Long.class, defaultValue);
    }

    /**
     * 获取配置项 JSONObject 当解析出错时为null
     */
    public JSONObject getJsonObjectOrNull(String key) {
        return getValue(key, JSONObject.class, null);
    }

    /**
     * 获取配置项 JSONArray 当解析出错时为null
     */
    public JSONArray getJsonArray(String key) {
        return getValue(key, JSONArray.class, null);
    }

    /**
     * Values go through org.json coercion. For an int, 3.7 becomes 3 and the string "12" becomes
     * 12, while "abc" throws JSONException and the default is returned. An unsupported class
     * throws IllegalArgumentException, which is not caught here.
     */
    private <T> T getValue(String key, final Class<T> clazz, final T defaultValue) {
        T value = defaultValue;
        if (localConfig == null) {
            return value;
        }
        try {
            if (clazz == Boolean.class || clazz == boolean.class) {
                value = (T) Boolean.valueOf(localConfig.getBoolean(key));
            } else if (clazz == Integer.class || clazz == int.class) {
                value = (T) Integer.valueOf(localConfig.getInt(key));
            } else if (clazz == Long.class || clazz == long.class) {
                value = (T) Long.valueOf(localConfig.getLong(key));
            } else if (clazz == String.class) {
                value = (T) localConfig.getString(key);
            } else if (clazz == Double.class || clazz == double.class) {
                value = (T) Double.valueOf(localConfig.getDouble(key));
            } else if (clazz == JSONObject.class) {
                value = (T) localConfig.getJSONObject(key);
            } else if (clazz == JSONArray.class) {
                value = (T) localConfig.getJSONArray(key);
            } else {
                throw new IllegalArgumentException("ConfigCenter 不支持类型:" + clazz.toString());
            }
        } catch (JSONException ex) {
            return value;
        }

        return value;
    }


    /**
     * Called after a new server configuration has been written and parsed, on the OkHttp callback
     * thread.
     */
    public interface ConfigListener {

        void onConfigUpdated();
    }
}
