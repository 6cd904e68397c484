package com.evsafen.sdk.tool;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

/**
 * Asks the alert service to send a LogDog alarm SMS, posting the given params as a form.
 */
public class SendSmsTask implements Runnable {

    private final HashMap<String, String> params;

    public SendSmsTask(HashMap<String, String> params) {
        this.params = params;
    }

    @Override
    public void run() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        SendMailTask.post(LogDogLogger.SMS_URL, form.build());
    }
}
