package com.evsafen.sdk.tool;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Asks the alert service to send a LogDog message to a BTalk group or to people, posting the JSON
 * body built by LogDogLogger.buildMailBody.
 */
public class SendBTalkTask implements Runnable {

    private final boolean isGroup;
    private final String jsonBody;

    public SendBTalkTask(boolean isGroup, String jsonBody) {
        this.isGroup = isGroup;
        this.jsonBody = jsonBody;
    }

    @Override
    public void run() {
        SendMailTask.post(isGroup ? LogDogLogger.BTALK_GROUP_URL : LogDogLogger.BTALK_P2P_URL,
                RequestBody.create(MediaType.parse("application/json"), jsonBody == null ? "" : jsonBody));
    }
}
