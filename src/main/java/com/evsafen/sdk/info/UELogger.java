/*
 * Defines the logging interface and owns the shared configuration. init stores the timing values,
 * creates the UELogConfig with its decorator list, and starts the singleton reporter, plus
 * UELogHelper when asked. getInstance and addJsonDecorator throw until init has run.
 * UELogHelper.addNativeFields runs the decorators registered here.
 */
package com.evsafen.sdk.info;

import android.content.Context;
import android.os.Handler;

import com.evsafen.sdk.cutandroll.CutAndRollInit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class UELogger {
    public static final String TAG = "UELog";
    public static UELogConfig config;
    /**
     * The singleton is a UeLogReporter created from config.context on first use, not a
     * UELogHelper.
     */
    private static UELogger instance;

    public static UELogger getInstance() {
        if (instance == null) {
            if (config == null) {
                throw new IllegalStateException("call init before getInstance");
            }
            synchronized (UELogger.class) {
                if (instance == null) {
                    instance = new UeLogReporter(config.context);
                }
            }
        }
        return instance;
    }

    /**
     * Example: a delay of 60,000 sets startDelay and normalIntervalMs to 60,000, and
     * fastIntervalMs and sendInterval to 30,000. config is assigned before getInstance(), which
     * would otherwise throw.
     */
    public static void init(Context context, boolean shouldStartHelper, long delay) {
        UELogHelper.startDelay = delay;
        UeLogReporter.normalIntervalMs = delay;
        UeLogReporter.fastIntervalMs = UELogHelper.sendInterval = delay / 2;
        config = new UELogConfig(context);
        CutAndRollInit.init(context);

        getInstance().start();
        if (shouldStartHelper) {
            UELogHelper.getInstance(context).start();
        }
    }

    public static void addJsonDecorator(JsonDecorator decorator) {
        if (config == null) {
            throw new IllegalStateException("call init before getInstance");
        }
        // Holds the list's own monitor, the same one UELogHelper holds while running the
        // decorators.
        synchronized (config.listeners) {
            config.listeners.add(decorator);
        }
    }

    /**
     * The context is ignored; the singleton always uses config.context from init.
     */
    public static UELogger getInstance(Context context) {
        return getInstance();
    }

    public abstract void logRaw(String args);

    public abstract void flush();

    public abstract Handler getHandler();

    public abstract void start();

    public abstract void stop();

    public abstract void enqueueLog(JSONObject log);

    public abstract String getHost();


    public abstract void logKeyValue(String key, String value);

    public abstract JSONObject addNativeFields(JSONObject log);

    public abstract void saveLog(JSONObject log);

    public interface JsonDecorator {
        void decorate(JSONObject log);
    }

    /**
     * Built only inside UELogger. Writers and UELogHelper's reader both synchronize on the
     * listeners list itself.
     */
    public static class UELogConfig {
        public final Context context;
        public final List<JsonDecorator> listeners;

        private UELogConfig(Context context) {
            this.context = context;
            this.listeners = new ArrayList<>(3);
        }
    }
}
