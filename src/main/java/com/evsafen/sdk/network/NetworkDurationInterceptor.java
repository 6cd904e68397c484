/*
 * Times each OkHttp request and reports it as a monitoring sample. intercept measures the
 * wall-clock time until chain.proceed returns. If proceed throws, it reports -1 with the exception
 * message instead, then hands the result to reportDuration. reportDuration skips requests to the
 * UELogger host and builds the sample on the main thread: dimensions are the host plus path and
 * the network type, and slow or failed requests also get metadata. It then calls
 * MonitorUtils.recordAverage.
 */
package com.evsafen.sdk.network;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evsafen.sdk.info.MonitorUtils;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.NetworkTypeUtils;
import com.evsafen.sdk.utils.ThreadUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDurationInterceptor implements Interceptor {
    public static final String EVENT_NAME = "network_request_duration";

    @Override
    public Response intercept(Chain chain) throws IOException {
        long startTime = System.currentTimeMillis();
        Request request = chain.request();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // The failure is reported before the exception is rethrown, so callers still see it;
            // -1 marks the sample as failed rather than timed.
            reportDuration(request, -1, e.getMessage());
            throw e;
        }
        reportDuration(request, System.currentTimeMillis() - startTime, null);
        return response;
    }

    private static void reportDuration(final Request request, final long duration, @Nullable final String errorMessage) {
        String logHost = UELogger.getInstance().getHost();
        final String host = request.url().host();
        // Requests to the log host itself are not measured
        if (host.equals(logHost)) {
            return;
        }
        // The report is built inside a Runnable posted to the main handler, so the OkHttp thread
        // returns the response right after posting.
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Host plus encoded path without the query, so requests that differ only in
                // parameters share one url dimension; the query goes into metadata for slow calls.
                String api = host + request.url().encodedPath();
                String networkType;
                // Maps the integer codes 0 to 4 from NetworkTypeUtils to labels; any other code
                // becomes UNKNOWN.
                switch (NetworkTypeUtils.getNetworkType()) {
                    case 0:
                        networkType = "NULL";
                        break;
                    case 1:
                        networkType = "WIFI";
                        break;
                    case 2:
                        networkType = "2G";
                        break;
                    case 3:
                        networkType = "3G";
                        break;
                    case 4:
                        networkType = "4G";
                        break;
                    default:
                        networkType = "UNKNOWN";
                        break;
                }
                JSONObject dimJo = new JSONObject();
                try {
                    dimJo.put("url", api);
                    dimJo.put("networkType", networkType);
                } catch (JSONException e) {
                }
                // A success with no error that took at most 200 ms, such as one of 150 ms, is
                // recorded with dimensions only. A failure whose message is null or empty also
                // lands here, because its duration is -1.
                if (TextUtils.isEmpty(errorMessage) && duration <= 200) {
                    MonitorUtils.recordAverage(EVENT_NAME, duration, dimJo, null);
                    return;
                }
                // Reached for slow successes, such as one of 350 ms, and for failures that carry a
                // message. The metadata holds the message, the encoded query and, on Wi-Fi only,
                // the SSID and RSSI.
                JSONObject metaJo = new JSONObject();
                if (!TextUtils.isEmpty(errorMessage)) {
                    try {
                        metaJo.put("message", errorMessage);
                    } catch (JSONException e2) {
                    }
                }
                try {
                    metaJo.put("query", request.url().encodedQuery());
                    if ("WIFI".equals(networkType)) {
                        // Concatenating with "" forces a String, so a null SSID is stored as the
                        // text null.
                        metaJo.put("ssid", "" + NetworkTypeUtils.getSsid(AppContextHolder.getContext()));
                        metaJo.put("rssi", NetworkTypeUtils.getRssi(AppContextHolder.getContext()));
                    }
                } catch (JSONException e3) {
                }
                MonitorUtils.recordAverage(EVENT_NAME, duration, dimJo, metaJo);
            }
        });
    }
}
