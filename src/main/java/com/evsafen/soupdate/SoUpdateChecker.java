/*
 * Asks the update server whether a newer native library build exists and reports the answer
 * through SoUpdateCallback. checkUpdate fills a version-check URL with the pid, vid and gid of a
 * SoUpdateParam and enqueues it on the shared OkHttp client. It picks the production or test host
 * through GlobalEnv.isProduct() on every call. The reply is handled on OkHttp's callback thread,
 * where handleResponse parses the JSON into SoUpdateResult and routes success to onSoInfo and
 * errors to onResult.
 */
package com.evsafen.soupdate;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.soupdate.model.SoUpdateParam;
import com.evsafen.soupdate.model.SoUpdateResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * so升级检查
 */

public class SoUpdateChecker {

    /**
     * Callers can tell the outcomes apart: onSoInfo means ret was true and status 0, onResult with
     * a result means the server answered with an error, and onResult with null means the request,
     * the status code or the parsing failed.
     */
    public interface SoUpdateCallback {

        void onSoInfo(SoUpdateResult.SoInfo soInfo);

        void onResult(SoUpdateResult result);
    }

    private static final String TEST_URL_FORMAT = "http://update-test.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";

    private static final String PROD_URL_FORMAT = "https://update.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";

    private static final OkHttpClient HTTP_CLIENT = HttpClientHolder.getClient();


    /**
     * Returns at once, and the callback fires later on a background thread. A null updateParam
     * sends nothing and never calls back, and a null callback is allowed on every path.
     */
    public void checkUpdate(SoUpdateParam updateParam, final SoUpdateCallback callback) {
        if (updateParam != null) {
            String requestUrl = String.format(getVersionCheckUrl(), updateParam.pid, updateParam.vid, updateParam.gid);
            Request request = new Request.Builder().url(requestUrl).build();
            HTTP_CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    handleResponse(response, callback);
                }
            });
        }
    }

    private void handleResponse(Response response, SoUpdateCallback callback) throws IOException {
        // Any non-2xx status is reported like a network failure, before the body is read.
        if (!response.isSuccessful()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        try {
            String responseStr = response.body().string();
            SoUpdateResult result = JsonMapperHolder.getMapper().readValue(responseStr, SoUpdateResult.class);
            // Success needs both ret true and status 0. For example, ret true with status 3 is
            // logged to both loggers and passed to onResult.
            if (!result.ret || result.status != 0) {
                // 错误
                UELogger.getInstance(AppContextHolder.getContext()).logKeyValue("so_update_info",
                        String.format("升级接口错误 错误码:%s msg:%s", result.status, result.msg == null ? "" : result.msg));
                Logger.error("so_update_info",
                        String.format("升级接口错误 错误码:%s msg:%s", result.status, result.msg == null ? "" : result.msg));
                if (callback != null) {
                    callback.onResult(result);
                }
            } else {
                // 成功
                if (callback != null) {
                    callback.onSoInfo(result.data);
                }
            }
        } catch (Exception e) {
            UELogger.getInstance(AppContextHolder.getContext()).logRaw("so_update_info:onResponse" + e.toString());
            Logger.error("so_update_info", "onResponse: ", e);
            if (callback != null) {
                callback.onResult(null);
            }
        } finally {
            // Runs on every path once the body is being read, so the connection is released even
            // when reading or parsing throws.
            response.close();
        }
    }

    private String getVersionCheckUrl() {
        return GlobalEnv.isProduct() ? PROD_URL_FORMAT : TEST_URL_FORMAT;
    }
}
