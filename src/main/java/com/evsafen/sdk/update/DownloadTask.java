/*
 * Downloads one file over HTTP on a background thread and reports progress and the outcome to a
 * DownloadProgressListener. The caller sets the DownloadInfo and listener, then executes with the
 * URL and a directory path that must end in a separator, because the two are joined by plain
 * concatenation. The body is streamed to a temporary name and renamed to the final name after the
 * whole stream is written, and onPostExecute records the outcome in the class-wide status and
 * passes it to the listener.
 */
package com.evsafen.sdk.update;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

    String TAG = "DownloadTask";

    private String url;
    private Context context;
    private DownloadInfo downloadInfo;
    private String downloadedPath;
    private DownloadProgressListener progressListener;
    public static final int STATUS_FAILED = -1; //失败
    public static final int STATUS_IDLE = 0; //未开始
    public static final int STATUS_RUNNING = 1; //正在下载
    public static final int STATUS_SUCCESS = 2; //下载完成
    //下载状态
    private static int sStatus = STATUS_IDLE;


    public DownloadProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Starts a fresh task instead of executing this one, copying this instance's DownloadInfo and
     * listener; the call does nothing while the class-wide status reads STATUS_RUNNING.
     */
    public void startDownload(String url, String downloadDirPath) {
        if (sStatus == DownloadTask.STATUS_RUNNING) {
            return;
        }
        DownloadTask task = new DownloadTask();
        task.setDownloadInfo(downloadInfo);
        task.setProgressListener(progressListener);
        task.execute(url, downloadDirPath);
    }


    /**
     * 下载文件实现方法
     */
    @Override
    protected Boolean doInBackground(String... param) {
        String url = param[0];
        // Temporary file path: with directory "/d/" and file name "app.apk" this gives
        // "/d/app.tmp"; setDownloadInfo must have been called before execute.
        String path = param[1] + toTempPath(downloadInfo.getFileName());

        FileOutputStream fos = null;
        InputStream is = null;
        boolean result = false;
        try {
            File file = new File(path);
            if (!file.getParentFile().exists())
                if (!file.getParentFile().mkdirs()) {
                    Logger.info(TAG, "Cannot create path: " + file.getParentFile().getPath());
                    return false;
                }
            fos = new FileOutputStream(file);
            URL httpUrl = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) httpUrl.openConnection();
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.info(TAG, "Access " + url + " failed. Code:" + httpURLConnection.getResponseCode());
                return false;
            }

            int length = httpURLConnection.getContentLength();
            Logger.verbose(TAG, "get length" + length);
            int totalReadCount = 0;
            int count = 0;
            is = httpURLConnection.getInputStream();
            byte[] buf = new byte[1024];
            int readCount;
            //计算progress通知用
            int progress = 0;

            while ((readCount = is.read(buf)) != -1) {
                fos.write(buf, 0, readCount);
                totalReadCount += readCount;
                // Percentage of the reported length; for a length of 100000 a first read of 1024
                // bytes gives 1, and count then makes later notices fire at 4, 8, 12 and so on, so
                // the second notice comes at 4096 bytes.
                progress = (int) (totalReadCount * 1.0f / length * 100);

                if (progress >= count * 4) { //每4%通知一次
                    Logger.debug(TAG, "publish got progress:" + progress + " loaded:" + totalReadCount + " total:" + length);
                    count++;
                    // Publishes raw byte counts, read so far and total, rather than the
                    // percentage, and onProgressUpdate receives them in that order on the UI
                    // thread.
                    publishProgress(totalReadCount, length);
                }
            }
            fos.flush();

            //下载完成
            result = true;
            Logger.verbose(TAG, "Succeed to save to " + path);
            // Rename file.
            downloadedPath = param[1] + downloadInfo.getFileName();
            file.renameTo(new File(downloadedPath));

        } catch (IOException e) {
            Logger.info(TAG, "Download app failed: " + e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Logger.info(TAG, "Download app failed: " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * 下載中
     *
     * @param values
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressListener != null) {
            progressListener.onProgress(values);
        }
    }

    /**
     * 下載完成
     */
    @Override
    protected void onPostExecute(Boolean success) {
        // Sets the static status, which therefore reflects whichever task finished last, and
        // passes that same value to the listener.
        if (success) {
            sStatus = STATUS_SUCCESS;
            Logger.verbose(TAG, "Download over.");
        } else {
            sStatus = STATUS_FAILED;
        }
        if (progressListener != null) {
            progressListener.onFinished(downloadedPath, sStatus);
        }
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    private String toTempPath(@NonNull String path) {
        // Replaces a trailing ".apk" with ".tmp"; any other name is returned unchanged, so the
        // temporary and final paths are then the same.
        return path.endsWith(".apk") ? path.substring(0, path.length() - 4) + ".tmp" : path;
    }
}
