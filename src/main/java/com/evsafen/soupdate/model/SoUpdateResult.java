package com.evsafen.soupdate.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The version-check reply for a native library package.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoUpdateResult {
    public boolean ret;
    public int status;
    public String msg;
    public SoInfo data;

    /**
     * The newer library package: its version, where to get it and its MD5.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SoInfo {
        public String version;
        public String updateUrl;
        public String checksum;
    }
}
