/*
 * Package metadata that Jackson deserializes from update responses, ignoring unknown JSON fields,
 * plus two runtime counters. ResWizard.openResource reads isSecurity to decide whether to verify a
 * package and increments isLoaded for each stream it serves. fingerPrint builds a one-line
 * description for logs.
 */
package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Package {
    public String packageId;
    public int version;
    public boolean force;
    public String md5;
    public int length;
    public int type;
    public String patchUrl;
    public String url;
    public int timeout;
    public String updateMessage;
    public boolean notify;

    /**
     * Security state read by ResWizard.openResource. Any value other than the unchecked and passed
     * states makes it refuse to serve resources.
     */
    public int isSecurity = 0;
    /**
     * Counts the resource streams handed out from this package.
     */
    public int isLoaded = 0;

    /**
     * No-argument constructor so Jackson can create an instance and then set the public fields.
     */
    public Package() {
    }

    public Package(String packageId, int version, boolean force, String md5, int length, int type, String patchUrl, String url, int timeout, String updateMessage, boolean notify) {
        this.packageId = packageId;
        this.version = version;
        this.force = force;
        this.md5 = md5;
        this.length = length;
        this.type = type;
        this.patchUrl = patchUrl;
        this.url = url;
        this.timeout = timeout;
        this.updateMessage = updateMessage;
        this.notify = notify;
    }

    /**
     * Null packageId, url, patchUrl and md5 values appear as the text "null" in the output.
     */
    public String fingerPrint() {
        StringBuilder sb = new StringBuilder();
        String packageId = this.packageId == null ? "null" : this.packageId;
        String url = this.url == null ? "null" : this.url;
        String patchUrl = this.patchUrl == null ? "null" : this.patchUrl;
        String md5 = this.md5 == null ? "null" : this.md5;
        sb.append("packageId: ").append(packageId).append(", type: ")
                .append(type).append(", url: ").append(url).append(", patchUrl: ")
                .append(patchUrl).append(", force: ").append(force).append(", timeout: ")
                .append(timeout).append(md5).append(", length: ").append(length)
                .append(", version: ").append(version).append(", updateMessage: ")
                .append(updateMessage).append(", notify: ").append(notify);
        return sb.toString();
    }
}
