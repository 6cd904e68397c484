/*
 * Implements Logger.LogPrinter by passing each log level to android.util.Log, and prints nothing
 * while GlobalEnv.isProduct() returns true. The report methods first echo their content at info
 * level, so the echo is also silent in product builds. They then hand the content to the UELogger
 * singleton, which the product check does not gate. Plain strings go through logKeyValue or
 * logRaw, and JSON payloads go through enqueueLog.
 */
package com.evsafen.sdk.utils;

import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.info.UELogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用系统log类打印日志。
 */
public class DefaultLogPrinter implements Logger.LogPrinter {

    public static final String DEFAULT_TAG = "Default";

    @Override
    public void debug(String tag, String content) {
        // Every printing method repeats this guard, so in product builds only the UELogger calls
        // in report still do anything.
        if (!GlobalEnv.isProduct()) {
            Log.d(tag, content);
        }
    }

    @Override
    public void debug(String tag, String content, Throwable tr) {
        if (!GlobalEnv.isProduct()) {
            Log.d(tag, content, tr);
        }
    }

    @Override
    public void verbose(String tag, String content) {
        if (!GlobalEnv.isProduct()) {
            Log.v(tag, content);
        }
    }

    @Override
    public void verbose(String tag, String content, Throwable tr) {
        if (!GlobalEnv.isProduct()) {
            Log.v(tag, content, tr);
        }
    }

    @Override
    public void info(String tag, String content) {
        if (!GlobalEnv.isProduct()) {
            Log.i(tag, content);
        }
    }

    @Override
    public void info(String tag, String content, Throwable tr) {
        if (!GlobalEnv.isProduct()) {
            Log.i(tag, content, tr);
        }
    }

    @Override
    public void warn(String tag, String content) {
        if (!GlobalEnv.isProduct()) {
            Log.w(tag, content);
        }
    }

    @Override
    public void warn(String tag, String content, Throwable tr) {
        if (!GlobalEnv.isProduct()) {
            Log.w(tag, content, tr);
        }
    }

    @Override
    public void error(String tag, String content) {
        if (!GlobalEnv.isProduct()) {
            Log.e(tag, content);
        }
    }

    @Override
    public void error(String tag, String content, Throwable tr) {
        if (!GlobalEnv.isProduct()) {
            Log.e(tag, content, tr);
        }
    }

    @Override
    public void println(int priority, String tag, String msg) {
        if (!GlobalEnv.isProduct()) {
            // priority goes straight to Log.println, so it is expected to be one of Log's level
            // constants such as Log.DEBUG.
            Log.println(priority, tag, msg);
        }
    }

    @Override
    public void report(String tag, String module) {
        // The echo goes through info and is therefore silent in product builds, while the UELogger
        // call below still runs.
        info(tag, module);

        UELogger.getInstance().logKeyValue(tag, module);
    }

    @Override
    public void report(String tag, String module, Throwable throwable) {
        info(tag, module, throwable);


        // Builds an object with two keys: tag maps to module, and "throwInfo" holds the formatted
        // throwable. For example, report("net", "timeout", ex) yields
        // {"net":"timeout","throwInfo":...}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(tag, module);
            // A JSONException from either put is swallowed, and whatever keys were already added
            // are still enqueued below.
            jsonObject.put("throwInfo", ThrowableFormatter.format(throwable));
        } catch (JSONException e) {
        }

        UELogger.getInstance().enqueueLog(jsonObject);
    }

    @Override
    public void report(JSONObject jsonObject) {
        // Reports made from a JSONObject or from a bare string are both echoed under the fixed tag
        // "rnx_msg".
        info("rnx_msg", jsonObject.toString());

        UELogger.getInstance().enqueueLog(jsonObject);
    }

    @Override
    public void report(String message) {
        info("rnx_msg", message);

        // The raw string reaches UELogger unchanged, without being wrapped in JSON.
        UELogger.getInstance().logRaw(message);
    }
}
