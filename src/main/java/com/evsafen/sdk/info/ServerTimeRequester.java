/*
 * Fetches server time over HTTP and passes each accepted value to ServerTimeHolder, paired with
 * the elapsed-realtime midpoint of the request. An AtomicBoolean allows only one request at a
 * time. Failures, non-success responses, unparsable bodies and values below a minimum schedule a
 * retry after five seconds on the main handler, which goes back through requestServerTimeIfIdle.
 * Before saving, each response is compared with the current estimate to record in preferences
 * whether the boot-based time is dependable, and the result is reported as a metric.
 */
package com.evsafen.sdk.info;

import android.os.SystemClock;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.ActivityMonitorInit;
import com.evsafen.sdk.utils.PrefUtils;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ThreadUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取时间的几个注意点：
 * 1. 开机时刻 powerOnTime 用1秒的误差来判断是否处于 REBOOT 状态。
 * 2. 获取服务器时间时，取请求前后开机时间的中点作为服务器时间对应的开机时间。
 */
public class ServerTimeRequester {
    public static final String TAG = "ServerTimeRequester";
    /**
     * Parsed values below this bound count as invalid and are retried.
     */
    private static final long MIN_LEGAL_SERVER_TIME = 1505716845502L;
    //记录上一次开机时间
    private static final String PRE_BOOT_TIME_KEY = "pre_boot_time";
    //记录上一次开机时刻
    private static final String PRE_POWER_ON_TIME_KEY = "pre_power_on_time";
    //记录上一次服务器时间与开机时间差
    private static final String DIFF_TIME_KEY = "diff_time";
    //开机时间是否可信，默认可信
    private static final String IS_BOOT_TIME_DEPENDABLE_KEY = "is_boot_time_dependable";
    //首次同步时不校验开机时间；之后若与服务器时间相差大于10秒则认为开机时间不可信。
    private static boolean isFirstSync = true;
    private static final String SERVER_TIME_URL = GlobalEnv.isProduct() ?
            "https://ms.shopfront.example/app/time" : "http://ms.storeapp.example/app/time";
    public static ServerTimeRequester INSTANCE = new ServerTimeRequester();
    /**
     * True while a request is in flight. requestServerTimeIfIdle sets it with compareAndSet, and
     * it is cleared on failure or when the response handler finishes.
     */
    private AtomicBoolean requesting;

    private ServerTimeRequester() {
        requesting = new AtomicBoolean(false);
    }

    public static ServerTimeRequester getInstance() {
        return INSTANCE;
    }

    public void registerLifecycleListener() {
        ActivityMonitorInit.register(new ActivityMonitorInit.ForegroundListener() {
            @Override
            public boolean onBackground() {
                Logger.error(TAG, "getServerTime on Background");
                // Clears only the in-memory pair; the persisted values stay, so getServerTime can
                // still use them.
                ServerTimeHolder.resetServerTime();
                return false;
            }

            @Override
            public boolean onForeground() {
                Logger.error(TAG, "getServerTime on Foreground");
                // Forcing the flag to false lets each return to the foreground start a new
                // request, even if an earlier one has not finished.
                requesting.set(false);
                requestServerTimeIfIdle();
                return false;
            }
        }, false);
    }

    public void requestServerTimeIfIdle() {
        // Only the caller that flips the flag from false to true starts a request, so concurrent
        // calls and retries do not overlap.
        if (requesting.compareAndSet(false, true)) {
            doRequest();
        }
    }

    private void doRequest() {
        Logger.info(TAG, "Start request server time");
        // Elapsed-realtime timestamps keep the midpoint below unaffected by wall-clock changes.
        final long deviceTimeBeforeRequest = SystemClock.elapsedRealtime();
        Request request = new Request.Builder().get().url(SERVER_TIME_URL).build();
        HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cleared before scheduling so that the retry's compareAndSet can succeed.
                requesting.set(false);
                //请求失败，隔几秒进行重试
                scheduleRetry(5000l);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final long deviceTimeAfterResponse = SystemClock.elapsedRealtime();
                    if (response.isSuccessful()) {
                        String content = response.body().string();
                        long serverTime;
                        try {
                            serverTime = Long.parseLong(content);
                        } catch (Exception e) {
                            //解析serverTime异常，延时几秒后重试
                            scheduleRetry(5000);
                            // Returning inside the outer try still runs its finally, which clears
                            // the flag.
                            return;
                        }

                        if (serverTime >= MIN_LEGAL_SERVER_TIME) {
                            Logger.error(TAG, "serverTime is legal");
                            long preBootTime = PrefUtils.getLong(PRE_BOOT_TIME_KEY, 0l);
                            long diffTime = PrefUtils.getLong(DIFF_TIME_KEY, 0l);
                            long powerOnTime = PrefUtils.getLong(PRE_POWER_ON_TIME_KEY, 0l);
                            // Takes the midpoint of the request as the instant the server read its
                            // clock. For example, a request sent at 10,000 and answered at 10,400
                            // gives 10,200.
                            long bootTime = deviceTimeBeforeRequest + (deviceTimeAfterResponse - deviceTimeBeforeRequest) / 2;
                            // The check needs a previously persisted sync. On a clean install all
                            // three keys are zero, so the check is skipped.
                            if (preBootTime != 0 && powerOnTime != 0 && diffTime != 0) {
                                // Called before saveServerTime below, so this estimate comes from
                                // earlier data, not from this response.
                                long bootTimeServerTime = ServerTimeHolder.getServerTime();
                                boolean preBootTimeState = PrefUtils.getBoolean(IS_BOOT_TIME_DEPENDABLE_KEY, true);
                                // An estimate more than ten seconds off marks the boot-based time
                                // undependable, except on the first legal response in this
                                // process. This method only ever writes false to the flag.
                                if (Math.abs(bootTimeServerTime - serverTime) > 10000L && !isFirstSync) {
                                    Logger.error(TAG, "Get ServerTime: bootTime is undependable and set it to false.");
                                    PrefUtils.putBoolean(IS_BOOT_TIME_DEPENDABLE_KEY, false);
                                } else {
                                    Logger.error(TAG, "Get ServerTime: bootTime is dependable.");
                                }

                                boolean postPreBootTimeState = PrefUtils.getBoolean(IS_BOOT_TIME_DEPENDABLE_KEY, true);
                                if (postPreBootTimeState) {
                                    // Reports "1" or "0" from the flag as read after the update,
                                    // so the metric reflects this check.
                                    reportBootTimeAvailable("1", serverTime);
                                } else {
                                    reportBootTimeAvailable("0", serverTime);
                                }
                                Logger.record(TAG, "preBootTimeState is " + preBootTimeState + " postPreBootTimeState is " + postPreBootTimeState);
                                Logger.error(TAG, "Get ServerTime: bootTime is dependable");
                            }

                            if (isFirstSync) {
                                isFirstSync = false;
                            }

                            // Saving last keeps the comparison above independent of this response.
                            // Whether the in-memory pair changes depends on the app being in the
                            // foreground.
                            ServerTimeHolder.saveServerTime(serverTime, bootTime);
                        } else {
                            Logger.error(TAG, "serverTime is illegal");
                            Logger.record(TAG, "serverTime is illegal: " + serverTime);
                            scheduleRetry(5000l);
                        }
                    } else {
                        scheduleRetry(5000l);
                    }
                } catch (Exception e) {
                    // An exception here is recorded, and no retry is scheduled from this path.
                    Logger.record(TAG, "Error while get server time " + ThrowableFormatter.format(e));
                } finally {
                    // Runs on every path through onResponse, including the early return after a
                    // parse failure.
                    requesting.set(false);
                }
            }
        });
    }

    private void scheduleRetry(long delay) {
        // The retry goes through requestServerTimeIfIdle, so it is dropped if another request is
        // already in flight.
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestServerTimeIfIdle();
            }
        }, delay);
    }

    //上报事件
    public void reportBootTimeAvailable(String tag, long timestamp) {
        // Builds {"wmonitor": {metricName, value, timestamp}} and passes it through the UELogger
        // singleton's addNativeFields before Logger.logJson. A JSONException is only logged.
        try {
            JSONObject jo = new JSONObject();
            jo.put("metricName", "isBootTimeAvailable");
            jo.put("value", tag);
            jo.put("timestamp", timestamp);
            JSONObject rnxMsg = new JSONObject();
            rnxMsg.put("wmonitor", jo);
            Logger.logJson(UELogger.getInstance().addNativeFields(rnxMsg));
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }
}
