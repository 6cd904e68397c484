package com.evsafen.sdk.update;

/**
 * The file name a DownloadTask saves the URL's content under.
 */
public class DownloadInfo {
    private final String fileName;

    public DownloadInfo(String url, String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
