package com.evsafen.sdk.tool;

import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asks the alert service to mail a LogDog alert: form fields pkg, subject and to (comma-separated
 * recipients). The request runs asynchronously, so the task may run on the main thread.
 */
public class SendMailTask implements Runnable {

    private static final String TAG = "LogDogAlert";

    private final String pkg;
    private final String subject;
    private final String to;

    public SendMailTask(String pkg, String subject, String to) {
        this.pkg = pkg;
        this.subject = subject;
        this.to = to;
    }

    @Override
    public void run() {
        post(LogDogLogger.MAIL_URL, new FormBody.Builder()
                .add("pkg", pkg == null ? "" : pkg)
                .add("subject", subject == null ? "" : subject)
                .add("to", to == null ? "" : to)
                .build());
    }

    /**
     * Posts an alert and logs the outcome; failures are not retried.
     */
    static void post(final String url, RequestBody body) {
        Request request = new Request.Builder().url(url).post(body).build();
        HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn(TAG, "alert not sent to " + url + ": " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.info(TAG, "alert " + url + " answered " + response.code());
                response.close();
            }
        });
    }
}
