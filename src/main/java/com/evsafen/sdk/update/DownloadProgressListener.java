package com.evsafen.sdk.update;

/**
 * Progress of a DownloadTask, on the main thread.
 */
public interface DownloadProgressListener {
    void onStart(String... params);

    /**
     * params: bytes read so far, total bytes.
     */
    void onProgress(Integer... params);

    /**
     * state is DownloadTask.STATUS_SUCCESS or STATUS_FAILED.
     */
    void onFinished(String path, int state);
}
