/*
 * A singleton UELogger that writes logs into the shared CutAndRollManager store and uploads them
 * in batches. Uploads start either when the store's listener reports the ueLogs channel ready or
 * when a Timer task fires. Both paths call uploadPendingLogs, where the uploading flag allows only
 * one request in flight. Each batch is posted gzip-compressed as {"data": [...]}. The OkHttp
 * callback marks the store uploaded on success, reschedules the timer with the fast period while a
 * backlog remains, and then clears the flag. start() must be called to begin the timer.
 */
package com.evsafen.sdk.info;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.cutandroll.CRHelper;
import com.evsafen.sdk.cutandroll.CutAndRollManager;
import com.evsafen.sdk.info.compress.GzipBodyEncoder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UeLogReporter extends UELogger {
    private static final int VERSION = 1;
    /**
     * Chosen once at class load from GlobalEnv.isProduct(), so the endpoint cannot change while
     * the process runs.
     */
    private static final String UPLOAD_URL = GlobalEnv.isProduct() ? "https://stat.example/app/log/v2" :
            "http://stat.beta.example/app/log/v2";

    private final static String TAG = "CRHelper";

    // Upload period while the store has no backlog
    static long normalIntervalMs;
    // Upload period while the store still has a backlog
    static long fastIntervalMs;

    private static UeLogReporter instance = null;
    private static CutAndRollManager ueLogStore = null;
    private Context context;
    private Handler handler;
    /**
     * Set by compareAndSet in uploadPendingLogs, and cleared only by the callback or when takeLogs
     * returns null.
     */
    private AtomicBoolean uploading;
    private List<String> pendingItems;
    private Timer timer;
    private TimerTask timerTask;
    private final Object lock;

    /**
     * Runs on OkHttp's callback thread. On failure nothing is marked uploaded, but the timer is
     * still rescheduled.
     */
    private Callback uploadCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Logger.error(TAG, "Log发送失败", e);
            reschedule();

            uploading.set(false);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                // Only a 2xx response marks the batch uploaded. Any other status just closes the
                // response and reschedules.
                if (response.isSuccessful()) {
                    Logger.info(TAG, "传输成功");
                    ueLogStore.markUploaded(VERSION);
                }
            } finally {
                response.close();
            }

            // Rescheduling happens before the flag is cleared, so a tick that fires in between
            // returns at the compareAndSet without sending.
            reschedule();

            uploading.set(false);
        }
    };

    private CRHelper.OnLogListener logListener = new CRHelper.OnLogListener() {
        @Override
        public void onChannelReady(String channel) {
            if (channel.equals("ueLogs")) {
                uploadPendingLogs();
            }

        }
    };

    /**
     * Fetches the store once for all instances, registers the channel listener and starts the
     * HandlerThread whose Handler getHandler returns.
     */
    UeLogReporter(Context context) {
        this.context = context;
        uploading = new AtomicBoolean();
        pendingItems = new ArrayList<>();
        lock = new Object();

        if (ueLogStore == null) {
            try {
                ueLogStore = CutAndRollManager.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ueLogStore.addListener(logListener);
        HandlerThread handlerThread = new HandlerThread("obtained_uelog_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Only the first call's context is kept. Later calls return the existing instance and ignore
     * their argument.
     */
    public static UeLogReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (UeLogReporter.class) {
                if (instance == null) {
                    instance = new UeLogReporter(context);
                }
            }
        }

        return instance;
    }

    @Override
    public void flush() {
        ueLogStore.flush();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public String getHost() {
        return Uri.parse(UPLOAD_URL).getHost();
    }

    @Override
    public void logKeyValue(String key, String value) {
        try {
            JSONObject data = new JSONObject();
            data.put("native_key", key);
            data.put("native_value", value);
            enqueueLog(data);
        } catch (JSONException e) {
            Logger.error(TAG, "Error while save log", e);
        }
    }

    /**
     * The native fields and decorators are UELogHelper's.
     */
    @Override
    public JSONObject addNativeFields(JSONObject data) {
        return UELogHelper.getInstance(context).addNativeFields(data);
    }

    @Override
    public void saveLog(JSONObject data) {
        enqueueLog(data);
    }

    @Override
    public void enqueueLog(JSONObject jsonLog) {
        if (jsonLog != null) {
            synchronized (lock) {
                ueLogStore.addJson(jsonLog);
            }
        }
    }

    public void saveRawLog(String item) {
        if (item != null) {
            synchronized (lock) {
                ueLogStore.addRawLog(item);
            }
        }
    }

    @Override
    public void logRaw(String log) {
        // Drops null and empty strings, whereas saveRawLog drops only null.
        if (!TextUtils.isEmpty(log)) {
            synchronized (lock) {
                ueLogStore.addLog(log);
            }
        }
    }

    /**
     * Example: if a request is already in flight, a tick only logs and returns. Otherwise a
     * non-null batch from takeLogs is posted, and the flag stays set until the callback runs.
     */
    private void uploadPendingLogs() {
        if (!uploading.compareAndSet(false, true)) {
            Logger.info(TAG, "请求正在发送");
            return;
        }

        JSONArray pendingLogs = ueLogStore.takeLogs();
        if (pendingLogs == null) {
            uploading.set(false);
            return;
        }


        postLogs(pendingLogs);
    }

    private void postLogs(JSONArray logs) {
        JSONObject logObj = new JSONObject();
        try {
            logObj.put("data", logs);

            // The body is gzip-compressed here, which is why the Content-Encoding header below
            // says gzip.
            final RequestBody jsonBody = GzipBodyEncoder.gzip(
                    RequestBody.create(MediaType.parse("application/json"), logObj.toString()));

            Request request = new Request.Builder()
                    .url(UPLOAD_URL)
                    .header("Content-Encoding", "gzip")
                    .header("Content-Type", "application/json")
                    .post(jsonBody)
                    .build();

            HttpClientHolder.getClient().newCall(request).enqueue(uploadCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean hasPendingData() {
        return ueLogStore.hasBacklog();
    }

    /**
     * Replaces any current task and runs the new one at once. The period is chosen from the
     * backlog at this moment and changes only through reschedule.
     */
    @Override
    public synchronized void start() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        ensureTimer();
        timer.schedule(timerTask, 0, !hasPendingData() ? normalIntervalMs : fastIntervalMs);
    }

    @Override
    public synchronized void stop() {
        throw new RuntimeException("Unsupported operation!");
    }

    /**
     * The first run comes a full period later, not at once. Example: with a backlog remaining, the
     * next upload starts fastIntervalMs after the previous response.
     */
    private synchronized void reschedule() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        ensureTimer();
        long period = !hasPendingData() ? normalIntervalMs : fastIntervalMs;
        timer.schedule(timerTask, period, period);
    }

    /**
     * A TimerTask can be scheduled only once, so callers null a cancelled task and a new one is
     * created here. The Timer itself is kept and reused.
     */
    private void ensureTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    uploadPendingLogs();

                }
            };
        }
    }
}
