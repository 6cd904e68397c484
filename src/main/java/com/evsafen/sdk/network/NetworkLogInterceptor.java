/*
 * OkHttp interceptor that records one JSON entry per request under the "okhttp_inspector" tag,
 * whether the call returns a response or throws. Each entry holds the URL, the status code or
 * error, per-phase timings from the CallTiming object for the request, and a snapshot of the
 * device network environment when the call finishes.
 */
package com.evsafen.sdk.network;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.NetworkTypeUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkLogInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response;
        try {
            response = chain.proceed(request);
            // The entry is written as soon as proceed returns, before the caller reads the
            // response body.
            logRequest(request, response.code(), null, null);
        } catch (IOException e) {
            // A failed call is logged with code -1, which the code > 0 check leaves out of the
            // entry. The exception is then rethrown unchanged, so the caller still sees the
            // failure.
            logRequest(request, -1, e.getMessage(), e);
            throw e;
        }

        return response;
    }

    private void logRequest(Request request, int code, String errorMessage, IOException e) {
        JSONObject logBody = new JSONObject();

        try {
            logBody.put("url", request.url());

            if (code > 0) {
                logBody.put("code", code);
            }

            if (!TextUtils.isEmpty(errorMessage)) {
                logBody.put("errorMessage", errorMessage);
            }

            if (e != null) {
                logBody.put("errorTrace", ThrowableFormatter.format(e));
            }

            JSONObject costTime = new JSONObject();
            CallTiming ns = CallTiming.of(request);
            long now = SystemClock.elapsedRealtime();
            // Total runs from the recorded queue start to now, read with
            // SystemClock.elapsedRealtime. For example, a start of 5000 and a now of 5320 give
            // 320.
            costTime.put("Total", now - ns.queueWaitingStartTime);

            costTime.put("QueueWaitingStartTime", ns.queueWaitingStartTime);
            costTime.put("QueueWaitingDuration", ns.queueWaitingDuration);
            costTime.put("mDnsLookupStartTime", ns.dnsLookupStartTime);
            costTime.put("mDnsLookupDuration", ns.dnsLookupDuration);
            costTime.put("mSocketConnectStartTime", ns.socketConnectStartTime);
            costTime.put("mSocketConnectDuration", ns.socketConnectDuration);
            costTime.put("mSslConnectStartTime", ns.sslConnectStartTime);
            costTime.put("mSslConnectDuration", ns.sslConnectDuration);
            costTime.put("mSocketWriteStartTime", ns.socketWriteStartTime);
            costTime.put("mSocketWriteDuration", ns.socketWriteDuration);
            costTime.put("mReadHeaderStartTime", ns.readHeaderStartTime);
            costTime.put("mReadHeaderDuration", ns.readHeaderDuration);

            logBody.put("costTime", costTime);

            Context context = AppContextHolder.getContext();
            JSONObject extra = new JSONObject();
            String curType = NetworkTypeUtils.getNetworkType(context);
            // An empty network type is written as the string "null", and the IP, DNS, subnet and
            // gateway fields are then skipped.
            extra.put("netType", TextUtils.isEmpty(curType) ? "null" : curType);
            if (!TextUtils.isEmpty(curType)) {
                extra.put("ip", NetworkTypeUtils.getIpAddress(true));
                // DNS, subnet mask and gateway are only gathered on API 21 (Lollipop) and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    extra.put("dns", NetworkTypeUtils.formatAddresses(NetworkTypeUtils.getDnsServers(context)));
                    extra.put("subnetMast", NetworkTypeUtils.getSubnetMask(context));
                    extra.put("gateway", NetworkTypeUtils.formatAddress(NetworkTypeUtils.getGateway(context)));
                }
            }

            // SSID, BSSID and signal strength are added only when the type equals
            // NetworkTypeUtils.WIFI.
            if (NetworkTypeUtils.WIFI.equals(curType)) {
                extra.put("ssid", NetworkTypeUtils.getSsid(context));
                extra.put("bssid", NetworkTypeUtils.getBssid(context));
                extra.put("rssi", NetworkTypeUtils.getRssi(context));
            }
            logBody.put("extra", extra);
        } catch (JSONException jsonException) {
            // When a put fails, the fields added so far are kept and the error trace is added as
            // jsonError. If that also fails, the entry is still recorded without it.
            try {
                logBody.put("jsonError", ThrowableFormatter.format(jsonException));
            } catch (JSONException jsonException2) {
            }
        }

        Logger.record("okhttp_inspector", logBody.toString());

    }
}
