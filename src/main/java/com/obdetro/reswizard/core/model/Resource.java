/*
 * Describes one resource stored as a byte range inside a package file, keyed by its URL and owned
 * by the package named in hybridID. All fields are final and set once in the constructor.
 * createInputStream opens a ResourceInputStream over start to start + length of filePath, and
 * fingerPrint produces a log line.
 */
package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.obdetro.reswizard.core.ResourceInputStream;
import com.evsafen.sdk.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource {

    public static final String TAG = "Resource";

    // http://www.example.com/resource?query=1
    public final String url;
    public final String md5;
    // 文件中的起始位置
    public final int start;
    // 文件中的长度
    public final int length;
    public final String filePath;
    // 所属资源包的 packageId
    public final String hybridID;

    public Resource(String url, String md5, int start, int length, String filePath, String hybridID) {
        this.url = url;
        this.md5 = md5;
        this.start = start;
        this.length = length;
        this.filePath = filePath;
        this.hybridID = hybridID;
    }

    /**
     * Returns null instead of throwing when the file cannot be opened or the seek fails, and logs
     * the exception message. Each call opens a new file handle, which the caller must close.
     */
    public InputStream createInputStream() {
        InputStream s = null;
        try {
            s = new ResourceInputStream(filePath, start, length);
        } catch (IOException e) {
            Logger.error("QP>Resource", e.getMessage());
        }
        return s;
    }

    /**
     * Null hybridID, url and md5 values appear as the text "null" in the output.
     */
    public String fingerPrint() {
        StringBuilder sb = new StringBuilder();
        String projectID = hybridID == null ? "null" : hybridID;
        String url = this.url == null ? "null" : this.url;
        String md5 = this.md5 == null ? "null" : this.md5;

        sb.append("projectID").append(": ").append(projectID)
                .append(", ").append("url").append(": ").append(url)
                .append(md5)
                .append(", ").append("filePath").append(": ").append(filePath)
                .append(", ").append("start").append(": ").append(start)
                .append(", ").append("length").append(": ").append(length);
        return sb.toString();
    }
}
