package com.evsafen.sdk.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A new app version as the version check describes it; checksum is the APK's MD5 hex.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewAppInfo {
    public String version;
    public String updateMessage;
    public String updateUrl;
    public boolean forceUpdate;
    public boolean updateByNative;
    public String checksum;
}
