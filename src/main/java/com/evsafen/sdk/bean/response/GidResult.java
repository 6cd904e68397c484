package com.evsafen.sdk.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The gid service's reply: {"ret": true, "data": {"gid": "..."}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GidResult {
    public boolean ret;
    public DeviceIdData data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeviceIdData {
        public String gid;
    }
}
