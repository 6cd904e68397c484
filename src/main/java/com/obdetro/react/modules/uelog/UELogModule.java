/*
 * Exposes the native module RNXLogMonitorModule so JavaScript can send logs. Each call turns a map
 * into JSON and then either hands it to LogDogLogger wrapped in a LogTaskInfo, writes it straight
 * to the local Logger, or flushes UELogger. Wrapped entries carry this module's React context,
 * which LogTaskInfo.process reads for the project id.
 */
package com.obdetro.react.modules.uelog;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.tool.LogDogLogger;
import com.evsafen.sdk.utils.Logger;

import org.json.JSONObject;

public class UELogModule extends ReactContextBaseJavaModule {
    private static final String TAG = "UELogModule";

    public UELogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXLogMonitorModule";
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void onReactInitialized() {
        super.onReactInitialized();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
    }

    @ReactMethod
    public void sendLog(ReadableMap map) {

        // The map is serialized to a JSON string here so the entry carries plain text; LogTaskInfo
        // parses it again when processed.
        String jsonStr = Arguments.toJsonObject(map).toString();
        LogDogLogger.enqueueEntry(new LogTaskInfo(System.currentTimeMillis(),
                "s", TAG, "sendLog: ", jsonStr, getReactApplicationContext()));
    }

    @ReactMethod
    public void sendLocalLog(ReadableMap map) {
        // Unlike sendLog, this only writes to the local Logger and never builds a LogTaskInfo.
        JSONObject json = Arguments.toJsonObject(map);
        Logger.log(TAG,json.toString());
    }

    @ReactMethod
    public void sendLogImmediately() {
        UELogger.getInstance(getReactApplicationContext()).flush();
    }

    @ReactMethod
    public void sendCoreLog(ReadableMap map) {
        String jsonStr = Arguments.toJsonObject(map).toString();
        // Identical to sendLog except that the flags value 4 is passed to the LogTaskInfo
        // constructor.
        LogDogLogger.enqueueEntry(new LogTaskInfo(System.currentTimeMillis(),
                "s", TAG, "sendLog: ", jsonStr, getReactApplicationContext(), 4));
    }
}
