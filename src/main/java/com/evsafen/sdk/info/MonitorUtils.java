/*
 * Static helpers that turn events and metrics into JSON records and hand them to the UELogger
 * singleton's queue. Each report method has buildReport build tags (module, moduleType, pid and
 * the level as errorType) and extras (message, formatted stack, caller extra). It then counts the
 * event once under the app_exception metric through recordCounter, and writes the same message to
 * Logger straight away. The record methods only post a Runnable to the UELogger handler, so each
 * record is built and enqueued later on that thread, in posting order. Each record nests the
 * metric under wmonitor beside the native fields.
 */
package com.evsafen.sdk.info;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorUtils {
    public static final String TAG = "WmonitorUtils";

    /**
     * buildReport stores one of these as the errorType tag, and each family of report methods
     * passes its own level.
     */
    public static final String LEVEL_INFO = "info";
    public static final String LEVEL_WARNING = "warning";
    public static final String LEVEL_ERROR = "error";
    public static final String LEVEL_EXCEPTION = "exception";

    private static final String KEY_METRIC_NAME = "metricName";
    private static final String KEY_HANDLE_TYPE = "handleType";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_EXTRA = "extra";

    /**
     * These are the handleType values: recordCounter and recordPercent send Counter, and only
     * recordAverage sends Stats.
     */
    private static final String HANDLE_COUNTER = "Counter";
    private static final String HANDLE_STATS = "Stats";

    /**
     * Every report call is counted under this metric name. A record with exactly this name also
     * gets a package_info block.
     */
    private static final String APP_EXCEPTION_METRIC = "app_exception";

    /**
     * One instance is shared by every record whose tags or extra are null, so a key added to it
     * would appear in all later such records.
     */
    private final static JSONObject EMPTY_JSON = new JSONObject();

    /**
     * Reports at the error level with a message only, so the record carries no crashStack.
     */
    public static void reportError(@NonNull String module, String moduleType, String errorInfo) {
        buildReport(LEVEL_ERROR, module, moduleType, errorInfo, null, null);
        Logger.error(module, errorInfo);
    }

    public static void reportError(@NonNull String module, String moduleType, String msg, Throwable t) {
        buildReport(LEVEL_ERROR, module, moduleType, msg, t, null);
        Logger.error(module, msg, t);
    }

    public static void reportError(@NonNull String module, String moduleType, String msg, Throwable t, JSONObject extra) {
        buildReport(LEVEL_ERROR, module, moduleType, msg, t, extra);
        Logger.error(module, msg, t);
    }

    /**
     * Reported at the exception level but written through Logger.info, so local logs show it as
     * info rather than error.
     */
    public static void reportException(@NonNull String module, String moduleType, String errorTitle) {
        buildReport(LEVEL_EXCEPTION, module, moduleType, errorTitle, null, null);
        Logger.info(module, errorTitle);
    }

    public static void reportException(@NonNull String module, String moduleType, String errorTitle, Throwable t) {
        buildReport(LEVEL_EXCEPTION, module, moduleType, errorTitle, t, null);
        Logger.info(module, errorTitle, t);
    }

    public static void reportException(@NonNull String module, String moduleType, String errorTitle, Throwable t, JSONObject extra) {
        buildReport(LEVEL_EXCEPTION, module, moduleType, errorTitle, t, extra);
        Logger.info(module, errorTitle, t);
    }

    public static void reportWarning(@NonNull String module, String moduleType, String warningInfo) {
        buildReport(LEVEL_WARNING, module, moduleType, warningInfo, null, null);
        Logger.warn(module, warningInfo);
    }

    public static void reportWarning(@NonNull String module, String moduleType, String msg, Throwable t) {
        buildReport(LEVEL_WARNING, module, moduleType, msg, t, null);
        Logger.warn(module, msg, t);
    }

    public static void reportWarning(@NonNull String module, String moduleType, String msg, Throwable t, JSONObject extra) {
        buildReport(LEVEL_WARNING, module, moduleType, msg, t, extra);
        Logger.warn(module, msg, t);
    }

    public static void reportInfo(@NonNull String module, String moduleType, String info) {
        buildReport(LEVEL_INFO, module, moduleType, info, null, null);
        Logger.info(module, info);
    }

    public static void reportInfo(@NonNull String module, String moduleType, String msg, Throwable t) {
        buildReport(LEVEL_INFO, module, moduleType, msg, t, null);
        Logger.info(module, msg, t);
    }

    public static void reportInfo(@NonNull String module, String moduleType, String msg, Throwable t, JSONObject extra) {
        buildReport(LEVEL_INFO, module, moduleType, msg, t, extra);
        Logger.info(module, msg, t);
    }

    /**
     * An info-level report, for callers that only name the event.
     */
    public static void report(@NonNull String module, String moduleType, String info) {
        reportInfo(module, moduleType, info);
    }

    /**
     * An info-level report of an event and its message.
     */
    public static void logEvent(@NonNull String module, String eventType, String msg) {
        reportInfo(module, eventType, msg);
    }

    /**
     * Builds tags and extras on the caller's thread and leaves queuing to recordCounter. Example:
     * reportError("net", "timeout", "read failed") gives tags {module: net, moduleType: timeout,
     * pid, errorType: error}, extras {errorInfo: read failed} and a count of 1 under
     * app_exception.
     */
    private static void buildReport(@NonNull String errorType, @NonNull String module, String moduleType, String msg, Throwable t, JSONObject extra) {
        try {
            JSONObject tags = new JSONObject();
            JSONObject extras = new JSONObject();

            tags.put("module", module);
            // Android's JSONObject.put removes the key for a null value, so a null moduleType
            // leaves this tag out instead of storing null.
            tags.put("moduleType", moduleType);
            tags.put("pid", GlobalEnv.getPid());
            tags.put("errorType", errorType);

            // A null or empty message adds no errorInfo, so extras may stay empty.
            if (!TextUtils.isEmpty(msg)) {
                extras.put("errorInfo", msg);
            }

            if (t != null) {
                extras.put("crashStack", ThrowableFormatter.format(t));
            }

            if (extra != null) {
                extras.put(KEY_EXTRA, extra);
            }

            // Only posts work to the UELogger handler, so this returns before the record is
            // queued, and the caller's Logger line is normally written first.
            recordCounter(APP_EXCEPTION_METRIC, 1, tags, extras);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }


    /**
     * Puts the value into the metric name and counts it as 1, so each distinct value becomes a
     * separate counter. Example: recordPercent("hit", 0.5, ...) sends metricName hit_0.5 with
     * value 1, while a value of 50 gives hit_50.0 because the double is printed with a decimal
     * point.
     */
    public static void recordPercent(final String metricName, final double value, final JSONObject tags, final JSONObject extra) {
        // The Runnable keeps references to tags and extra and reads them only when the handler
        // thread runs it. Changes the caller makes after this call can therefore reach the record.
        UELogger.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "percent: " + metricName + "__" + value + "__" + String.valueOf(tags) + "__" + String.valueOf(extra));

                JSONObject log = new JSONObject();
                // Native fields go in first, at the top level of the record. wmonitor and
                // package_info are added beside them.
                UELogger.getInstance().addNativeFields(log);

                try {
                    JSONObject wmonitor = new JSONObject();
                    wmonitor.put(KEY_METRIC_NAME, metricName + "_" + value);
                    wmonitor.put(KEY_HANDLE_TYPE, HANDLE_COUNTER);
                    wmonitor.put(KEY_VALUE, 1);
                    wmonitor.put(KEY_TAGS, tags == null ? EMPTY_JSON : tags);
                    wmonitor.put(KEY_EXTRA, extra == null ? EMPTY_JSON : extra);

                    if (APP_EXCEPTION_METRIC.equals(metricName)) {
                        appendPackageInfo(log);
                    }

                    log.put("wmonitor", wmonitor);
                } catch (JSONException e) {
                    Logger.error(TAG, "Error while save monitor data: " + metricName);
                }

                // This runs even after a JSONException, so a record can be queued with native
                // fields but without wmonitor.
                UELogger.getInstance().enqueueLog(log);

            }
        });
    }

    /**
     * Passes the value through unchanged as a Counter. buildReport calls this with 1 for each
     * report.
     */
    public static void recordCounter(final String metricName, final double value, final JSONObject tags, final JSONObject extra) {
        UELogger.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "counter: " + metricName + "__" + value + "__" + String.valueOf(tags) + "__" + String.valueOf(extra));

                JSONObject log = new JSONObject();
                UELogger.getInstance().addNativeFields(log);

                try {
                    JSONObject wmonitor = new JSONObject();
                    wmonitor.put(KEY_METRIC_NAME, metricName);
                    wmonitor.put(KEY_HANDLE_TYPE, HANDLE_COUNTER);
                    wmonitor.put(KEY_VALUE, value);
                    wmonitor.put(KEY_TAGS, tags == null ? EMPTY_JSON : tags);
                    wmonitor.put(KEY_EXTRA, extra == null ? EMPTY_JSON : extra);


                    if (APP_EXCEPTION_METRIC.equals(metricName)) {
                        appendPackageInfo(log);
                    }

                    log.put("wmonitor", wmonitor);
                } catch (JSONException e) {
                    Logger.error(TAG, "Error while save monitor data: " + metricName);
                }

                UELogger.getInstance().enqueueLog(log);

            }
        });
    }

    /**
     * Uses the same record shape as recordCounter but marks it with the Stats handle type.
     */
    public static void recordAverage(final String metricName, final double value, final JSONObject tags, final JSONObject extra) {
        UELogger.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "average: " + metricName + "__" + value + "__" + String.valueOf(tags) + "__" + String.valueOf(extra));

                JSONObject log = new JSONObject();
                UELogger.getInstance().addNativeFields(log);

                try {
                    JSONObject wmonitor = new JSONObject();
                    wmonitor.put(KEY_METRIC_NAME, metricName);
                    wmonitor.put(KEY_HANDLE_TYPE, HANDLE_STATS);
                    wmonitor.put(KEY_VALUE, value);
                    wmonitor.put(KEY_TAGS, tags == null ? EMPTY_JSON : tags);
                    wmonitor.put(KEY_EXTRA, extra == null ? EMPTY_JSON : extra);

                    if (APP_EXCEPTION_METRIC.equals(metricName)) {
                        appendPackageInfo(log);
                    }

                    log.put("wmonitor", wmonitor);
                } catch (JSONException e) {
                    Logger.error(TAG, "Error while save monitor data: " + metricName);
                }

                UELogger.getInstance().enqueueLog(log);

            }
        });
    }

    /**
     * Adds a package_info object with a fixed project_id and version 0 at the top level of the
     * record, not inside wmonitor. Any failure is logged and the record is kept without it.
     */
    private static void appendPackageInfo(JSONObject logJsonObject) {

        try {
            JSONObject packageInfo = new JSONObject();
            packageInfo.put("project_id", "YOUR_PROJECT_ID");
            packageInfo.put("version", 0);

            logJsonObject.put("package_info", packageInfo);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "Error while append package info: " + e.getMessage());
        }

    }
}
