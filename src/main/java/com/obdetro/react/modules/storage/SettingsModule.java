/*
 * Exposes a shared key-value store to JavaScript. Writes and deletes go to the SharedDataStore
 * singleton, and reads come back through a callback. The whole store is also published as the
 * "sharedData" constant when React Native asks for the module's constants.
 */
package com.obdetro.react.modules.storage;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.MapBuilder;
import com.obdetro.react.utils.SharedDataStore;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * 共享数据模块
 *
 */
public class SettingsModule extends ReactContextBaseJavaModule {
    public SettingsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXDataShareManager";
    }

    /**
     * 持久化数据，可用于跨业务项目之间的共享
     */
    @ReactMethod
    public void set(String key, String value) {
        // Fire-and-forget variant: unlike setValue, nothing reports success or failure back to
        // JavaScript.
        SharedDataStore.getInstance().put(key, value);
    }

    @ReactMethod
    public void get(String key, Callback callback) {
        // The callback receives whatever the store returns for the key, passed through unchanged.
        callback.invoke(SharedDataStore.getInstance().get(key));
    }

    /**
     * 保存数据
     *
     * @param key   键
     * @param value 待保存的值
     */
    @ReactMethod
    public void setValue(String key, String value, Promise promise) {
        try {
            SharedDataStore.getInstance().put(key, value);
            // Resolves true only after put returns without throwing; any exception becomes the
            // rejection.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 根据键删除数据
     */
    @ReactMethod
    public void deleteValueForKey(String key, Promise promise) {
        try {
            SharedDataStore.getInstance().remove(key);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Built when the bridge requests constants, so later set or delete calls don't change this
        // snapshot on the JavaScript side.
        return MapBuilder.<String, Object>of("sharedData", SharedDataStore.getInstance().getAll());
    }
}
