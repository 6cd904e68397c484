package com.evsafen.sdk.info;

import java.util.UUID;

/**
 * The id of this process's session, made once at class load.
 */
public class SessionHolder {

    private static final String SESSION_ID = UUID.randomUUID().toString();

    public static String getSessionId() {
        return SESSION_ID;
    }
}
