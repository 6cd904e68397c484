/*
 * Holds the current log settings, decides per tag whether Lg logs, and uploads queued lines. The
 * single instance loads settings from DevPrefs when created, and stores an all-off default if none
 * exist. applySetting replaces the settings, copies the two switches into Lg, and starts or stops
 * a background thread. Each second that thread moves Lg.logList into pendingLogs, keeps the newest
 * 1000, and POSTs them as JSON over http to the configured address. pendingLogs is cleared only
 * after a successful response, so failed batches are sent again with newer lines added.
 */
package com.obdetro.react.devsupport.log;

import android.os.Build;

import com.obdetro.react.devsupport.DevPrefs;
import com.obdetro.react.utils.JsonConverter;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 日志工具类，负责实时处理和服务器交互的日志。
 */

public class ReactLogHelper {

    /**
     * Cap on pendingLogs: with 1200 pending, exceed is 200 and the 200 oldest are dropped.
     */
    private static final int MAX_LOG_COUNT = 1000;

    public static final String[] FILTER_TAGS = new String[]{Lg.NATIVE_TAG,
            Lg.JS_TO_NATIVE_TAG,
            Lg.NATIVE_TO_JS_TAG,
            Lg.REACT_NATIVE_JS_TAG,
            Lg.PERFORMANCE_TAG,
            Lg.TIMER_TAG};
    private static final String[] TIMER_TAGS = new String[]{Lg.TIMER_TIMING_TAG,
            Lg.TIMER_JSCALL_TAG,
            Lg.TIMER_JSTIMERSEXECUTION_TAG};
    /**
     * Logging happens only when GlobalEnv does not report a production build.
     */
    private static final boolean DEBUG_BUILD = !GlobalEnv.isProduct();

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; " +
            "charset=utf-8");

    private static ReactLogHelper instance = null;

    protected LogSettingModule logSetting;

    /**
     * 上传日志的线程.
     */
    private LogUploadThread uploadThread = null;
    private OkHttpClient httpClient = HttpClientHolder.getClient();
    private List<ReactLogModule> pendingLogs = new LinkedList<>();

    private ReactLogHelper() {
        init();
    }

    /**
     * The first call builds the instance, and its constructor loads settings through init.
     */
    public static ReactLogHelper getInstance() {
        if (instance == null) {
            instance = new ReactLogHelper();
        }
        return instance;
    }

    /**
     * 开始上传日志
     */
    public void startUpload() {

        // Starts only with a non-empty URL and sending on. While a thread exists, further calls do
        // nothing.
        if (logSetting != null
                && logSetting.getUrl() != null
                && !logSetting.getUrl().equals("")
                && logSetting.isCanSendLogForServer()) {
            if (uploadThread == null) {
                uploadThread = new LogUploadThread();
                uploadThread.start();
            }
        }
    }

    /**
     * 停止上传日志
     */
    public void stopUpload() {
        if (uploadThread != null) {
            // Only sets a flag, so the thread ends after its current upload and sleep.
            uploadThread.requestStop();
            uploadThread = null;
        }
    }

    public void applySetting(LogSettingModule logSetting) {
        // Keeps the caller's object itself, so DevLogActivity's settings become the live ones.
        this.logSetting = logSetting;
        Lg.canSendLogServer = logSetting.isCanSendLogForServer();
        Lg.canPrintLogAS = logSetting.isCanPrintLogForAS();
        if (this.logSetting.isCanSendLogForServer()) {
            startUpload();
        } else {
            stopUpload();
        }
    }

    private class LogUploadThread extends Thread {

        boolean running = true;

        @Override
        public void run() {
            // One upload attempt, then a one-second pause. An interrupt is logged and the loop
            // goes on while running is true.
            while (running) {
                try {
                    uploadPendingLogs();
                    Thread.sleep(1000l);
                } catch (InterruptedException e) {
                    Logger.e("ReactLogHelper", e.getMessage(), e);
                }
            }
        }

        public void requestStop() {
            running = false;
        }
    }

    /**
     * 上传未处理的日志.
     */
    private void uploadPendingLogs() {
        // When called from the upload thread with no URL, this stops that same thread.
        if (logSetting == null || logSetting.getUrl() == null || "".equals(logSetting.getUrl())) {
            stopUpload();
            return;
        }
        String message = drainLogs();
        if (message == null || "".equals(message)) {
            return;
        }
        // On failure pendingLogs is kept and sent again on the next pass.
        if (postLogs(message)) {
            pendingLogs.clear();
        }
    }

    private boolean postLogs(String message) {
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, message);
        Request request = new Request.Builder()
                .url("http://" + logSetting.getUrl())
                .post(requestBody)
                .build();
        // try-with-resources closes the response, and execute() blocks the calling thread.
        try (Response response = httpClient.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException ioe) {
            // Goes through Lg, so this error can itself be queued when the NATIVE filter is on,
            // since tag "ReactLogHelper" is not a filter key.
            Lg.e(ReactLogHelper.class.getSimpleName(), ioe.getMessage(), ioe);
            return false;
        }
    }

    /**
     * 排空pendingLogs和logList，转为json格式返回.
     *
     * @return 没有日志时为null
     */
    private String drainLogs() {
        String ret = null;

        // The sizes are read without the lock. The copy and clear below are locked.
        if (pendingLogs.size() > 0 || Lg.logList.size() > 0) {

            synchronized (Lg.logList) {
                pendingLogs.addAll(Lg.logList);
                Lg.logList.clear();
            }
            int exceed = pendingLogs.size() - MAX_LOG_COUNT;
            if (exceed > 0) {
                // 只保留最新的MAX_LOG_COUNT条
                pendingLogs.subList(0, exceed).clear();
            }

            // Serializes the whole capped pending list, old lines first.
            ret = JsonConverter.toJson(pendingLogs);
        }
        return ret;
    }


    /**
     * Sends one line at once on the calling thread. It skips the queue, the tag filters and the
     * send switch, and ignores the result.
     */
    public void uploadLog(String beanJson) {
        if (logSetting == null || logSetting.getUrl() == null || "".equals(logSetting.getUrl())
                || beanJson == null) {
            return;
        }
        String message = JsonConverter.toJson(new ReactLogModule("sampleapp", Build.MODEL, beanJson,
                System.currentTimeMillis()));
        postLogs(message);
    }

    public boolean shouldLog(String tag, String msg) {

        // Clearing here drops any line already queued whenever logging is off.
        if (!DEBUG_BUILD || logSetting == null) {
            Lg.logList.clear();
            return false;
        }
        Map<String, Boolean> filterMap = logSetting.getFilterMap();

        // Trace: "NATIVE" is a key, so its own value is used. "Timing" is not, so isTimerTag gives
        // TIMER's value. "JSCall" with a message lacking "JSTimersExecution" falls back to
        // NATIVE's value.
        if (filterMap.containsKey(tag)) { //处理某个具体的tag
            return filterMap.get(tag);
        } else if (isTimerTag(tag, msg)) {//处理timer tag
            return filterMap.get(Lg.TIMER_TAG);
        } else {
            return filterMap.get(Lg.NATIVE_TAG);
        }
    }

    private boolean isTimerTag(String tag, String msg) {

        // && binds tighter than ||: "Timing" counts alone, but "JSCall" counts only when the
        // message contains "JSTimersExecution".
        return TIMER_TAGS[0].equals(tag) ||
                TIMER_TAGS[1].equals(tag) && msg != null && msg.contains(TIMER_TAGS[2]);
    }

    /**
     * The constructor runs this, and calling it again reloads the stored settings without updating
     * Lg's flags.
     */
    public void init() {
        logSetting = DevPrefs.getLogSetting();
        if (logSetting == null) {
            logSetting = new LogSettingModule();
            logSetting.setFilterMap(buildDefaultFilterMap());
            DevPrefs.putString(DevPrefs.KEY_RN_LOG, JsonConverter.toJson(logSetting));
        }
    }

    private Map<String, Boolean> buildDefaultFilterMap() {
        // Every tag in FILTER_TAGS starts switched off.
        Map<String, Boolean> filterMap = new HashMap<>();
        for (String tag : FILTER_TAGS) {
            filterMap.put(tag, false);
        }
        return filterMap;
    }
}
