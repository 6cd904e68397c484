/*
 * Keeps one process-wide downloader tied to the app-specific external downloads directory and
 * starts a new DownloadTask on each download call, passing that directory with a trailing slash as
 * the target.
 */
package com.evsafen.sdk.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class UpdateDownloader {

    private static UpdateDownloader instance;
    private Context context;
    private DownloadTask downloadTask;
    File downloadDir;


    private UpdateDownloader(Context context) {
        this.context = context;
        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);//private download path
    }

    /**
     * The first caller's context fixes the directory; contexts passed on later calls are ignored.
     */
    public static UpdateDownloader getInstance(Context context) {
        if (null == instance) {
            instance = new UpdateDownloader(context);
        }
        return instance;
    }

    public void download(String updateUrl, String fileName, DownloadProgressListener progressListener) {
        DownloadInfo downloadInfo = new DownloadInfo(updateUrl, fileName);
        downloadTask = new DownloadTask();
        downloadTask.setDownloadInfo(downloadInfo);
        downloadTask.setProgressListener(progressListener);
        downloadTask.execute(updateUrl, getDownloadDirPath());
    }


    public String getDownloadDirPath() {
        // Returns an empty string when getExternalFilesDir gave null, so the task then writes to
        // the bare file name.
        return downloadDir != null ? downloadDir + "/" : "";
    }


}
