/*
 * Downloads a URL to a file through the shared OkHttp client, optionally resuming from a partial
 * file with an HTTP Range header, and reports progress, success or a typed error to a listener.
 * One lazily created instance owns a partial directory, where each download is written under the
 * MD5 of its URL. It also keeps a set of those keys for downloads in flight, and an LRU count of
 * successful responses per key that is saved to a history file after each one. Each request claims
 * its key in the set, is sent asynchronously, streams the body into the partial file, moves it to
 * the target and checks an optional MD5. Every path after the claim releases the key. Before
 * writing, the partial directory is trimmed oldest-first toward a 100 MB limit.
 */
package com.evsafen.sdk.network;

import android.app.Application;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.LruCache;

import com.evsafen.sdk.info.MonitorUtils;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.sdk.utils.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 支持断点续传的下载
 */

public class FileDownloader {

    private static final String TAG = "DownloadTool";

    // ERRORS
    private static final int ERROR_ILLEGAL_PARAMS = 0;

    private static final int ERROR_IS_DOWNLOADING = 1;

    private static final int ERROR_CREATE_FOLDER = 2;

    private static final int ERROR_DOWNLOAD_FAIL = 3;

    private static final int ERROR_RESPONSE_CODE = 4;

    private static final int ERROR_DOWNLOAD_FILE = 5;

    private static final int ERROR_CHUNK_BODY = 6;

    private static final int ERROR_MD5_MISMATCH = 7;

    private static final int ERROR_COPY_FILE = 8;

    /**
     * Allowed values for the errorType argument of onError. Source retention means the annotation
     * only guides lint and the IDE and is not kept in the class file.
     */
    @IntDef({ERROR_ILLEGAL_PARAMS, ERROR_IS_DOWNLOADING, ERROR_CREATE_FOLDER, ERROR_DOWNLOAD_FAIL,
            ERROR_RESPONSE_CODE, ERROR_DOWNLOAD_FILE, ERROR_CHUNK_BODY, ERROR_MD5_MISMATCH, ERROR_COPY_FILE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DownloadErrorType {
    }

    /**
     * Callbacks for one download request. Errors found before the request is sent (bad arguments,
     * a URL already in flight, a folder that cannot be created) arrive synchronously on the
     * calling thread. All other callbacks, including onProgress, arrive on the HTTP client's
     * background callback thread.
     */
    public abstract static class DownloadListener {
        public void onProgress(long downloadBytes, long totalBytes) {
        }

        /**
         * 成功回调（非UI线程）
         */
        public abstract void onSuccess(File outputFile);

        /**
         * 错误回调
         *
         * @param errorType 错误类型，见上面错误类型的定义
         * @param message   错误消息
         */
        public abstract void onError(@DownloadErrorType int errorType, String message,
                                     @Nullable Exception e);
    }

    private static volatile FileDownloader instance;

    /**
     * Double-checked locking: the volatile field makes the fully constructed instance visible to
     * other threads. Construction needs AppContextHolder to already hold the Application, and it
     * throws IllegalStateException if the partial folder cannot be prepared.
     */
    public static FileDownloader getInstance() {
        if (instance == null) {
            synchronized (FileDownloader.class) {
                if (instance == null) {
                    instance = new FileDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Holds in-progress downloads. Each file is named by the MD5 of its URL, so a later request
     * for the same URL finds it.
     */
    private File partialDir;

    /**
     * Serialized map of URL key to successful response count. It is read once in the constructor
     * and rewritten by saveHistory.
     */
    private File historyFile;

    /**
     * Keys (URL MD5s) of downloads currently in flight. Changes are guarded by synchronizing on
     * the set itself.
     */
    private Set<String> downloadingUrls;

    /**
     * Successful response count per URL key, capped at 30 keys, with the least recently used ones
     * evicted.
     */
    private LruCache<String, Integer> urlCache;

    /**
     * Gives each call a number used only to tag its log lines.
     */
    private AtomicInteger requestCounter;

    private FileDownloader() {
        Application application = AppContextHolder.getApplication();
        // getExternalFilesDir returns null when external storage is unavailable, in which case
        // internal storage is used instead.
        File dir = application.getExternalFilesDir(null);
        if (dir == null) {
            dir = application.getFilesDir();
        }

        partialDir = new File(dir, "partial");
        // A plain file with the directory's name would make mkdirs fail, so it is deleted first.
        if (partialDir.exists() && !partialDir.isDirectory()) {
            if (!partialDir.delete()) {
                throw new IllegalStateException(
                        "Temporary download location already exist and cannot delete: "
                                + partialDir
                                .getAbsolutePath());
            }
        }
        if (!partialDir.exists()) {
            if (!partialDir.mkdirs()) {
                throw new IllegalStateException("Cannot create download temporary folder"
                        + partialDir.getAbsolutePath());
            }
        }
        Logger.info(TAG, "Partial temp download dictionary: " + partialDir.getAbsolutePath());

        // History always lives in internal storage, even when the partial folder is on external
        // storage.
        historyFile = new File(application.getFilesDir(), "download-history");

        downloadingUrls = new HashSet<>(10);

        // 按 url 记录下载次数
        urlCache = new LruCache<>(30);

        requestCounter = new AtomicInteger(0);

        Map<String, Integer> history = null;
        ObjectInputStream in = null;
        // A missing or unreadable history file is expected on first run. Every read error is
        // swallowed and leaves history null.
        try {
            in = new ObjectInputStream(new FileInputStream(historyFile));
            Object object = in.readObject();
            if (object != null && object instanceof Map) {
                history = (Map<String, Integer>) object;
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (history != null) {
            Logger.info(TAG,
                    String.format("Read LRU %s history from local storage: %s", history.size(),
                            history));
            // Keys are put back from last to first, so the stored map's first key ends up as the
            // most recently used entry in the cache.
            List<String> list = new ArrayList(history.keySet());
            for (int i = list.size() - 1; i >= 0; i--) {
                String key = list.get(i);
                urlCache.put(key, history.get(key));
            }
        } else {
            Logger.info(TAG, "Cannot find history from local storage");
        }
    }

    public void download(final String url, final File targetFile,
                         @NonNull final DownloadListener listener) {
        // With no resume and no MD5 check, the download always starts at zero and overwrites any
        // partial file for the URL.
        download(url, targetFile, listener, false);
    }

    /**
     * openPartial 为 true 时，使用 partial 目录下的缓存文件和 http 的 Range 实现断点续传下载
     */
    public void download(final String url, final File targetFile,
                         @NonNull final DownloadListener listener,
                         final boolean openPartial) {
        download(url, targetFile, listener, openPartial, null);
    }

    /**
     * 根据 md5 校验下载文件是否发生改变
     */
    public void download(final String url, final File targetFile,
                         @NonNull final DownloadListener listener,
                         final boolean openPartial,
                         @Nullable final String md5) {
        final int requestId = requestCounter.incrementAndGet();
        Logger.info(TAG,
                String.format("[ %s ] url=%s targetFile=%s openPartial=%s md5=%s", requestId, url,
                        targetFile, openPartial, md5));
        // A null listener throws instead of reporting, since there is nothing to report to.
        if (listener == null) {
            throw new IllegalStateException("DownloadListener cannot be null! downloadUrl = "
                    + url);
        }

        if (TextUtils.isEmpty(url) || targetFile == null) {
            Logger.error(TAG, String.format("[ %s ] ERROR_ILLEGAL_PARAMS", requestId));
            listener.onError(FileDownloader.ERROR_ILLEGAL_PARAMS,
                    "Url can not be null or empty!!",
                    null);
            return;
        }

        // The MD5 of the URL keys the in-flight set, the count cache and the partial file name.
        final String urlKey = Md5Utils.md5(url);
        final Integer cachedCount = urlCache.get(urlKey);
        // A URL that already got more than three successful responses is only logged as a repeat;
        // the download still proceeds.
        if (cachedCount != null && cachedCount > 3) {
            Logger.warn(TAG,
                    String.format("[ %s ] ERROR_REPEAT_DOWNLOAD: %s", requestId, cachedCount));
        }

        // Check and add happen under one lock, so two concurrent calls for the same URL cannot
        // both start; the second gets ERROR_IS_DOWNLOADING.
        synchronized (downloadingUrls) {
            if (downloadingUrls.contains(urlKey)) {
                Logger.error(TAG, String.format("[ %s ] ERROR_IS_DOWNLOADING", requestId));
                // 正在下载时重复下载
                listener.onError(FileDownloader.ERROR_IS_DOWNLOADING,
                        "You are downloading " + url,
                        null);
                Logger.debug(TAG, "You have started download the url: " + url);
                return;
            }
            // 把下载的加入集合中
            downloadingUrls.add(urlKey);
        }

        // From here on every exit must remove urlKey from downloadingUrls, or every later request
        // for the URL is refused as already downloading.
        if (!targetFile.getParentFile().exists()) {
            if (!targetFile.getParentFile().mkdirs()) {
                synchronized (downloadingUrls) {
                    downloadingUrls.remove(urlKey);
                }
                Logger.error(TAG, String.format("[ %s ] ERROR_CREATE_FILE_FOLDER: %s",
                        requestId,
                        targetFile.getParentFile()));
                listener.onError(FileDownloader.ERROR_CREATE_FOLDER,
                        "Cannot create folder for file " + targetFile
                                .getParentFile()
                                .getAbsolutePath(),
                        null);
                return;
            }
        }

        final File partialFile = new File(partialDir, urlKey);
        boolean isPartialFileExist = partialFile.isFile();

        Request.Builder builder = new Request.Builder();
        final long startOffset;
        // Resuming asks for the bytes after the partial file's current length. For example, a
        // 3000-byte partial file sends "Range: bytes=3000-".
        if (isPartialFileExist && openPartial) {
            startOffset = partialFile.length();
            builder.addHeader("Range", "bytes=" + startOffset + "-");
            Logger
                    .error(TAG, String
                            .format("[ %s ] Hit partial file. Length=%s", requestId, startOffset));
        } else {
            startOffset = 0;
        }

        Request request = builder.url(url).build();
        Logger.info(TAG, String.format("[ %s ] Start download %s to %s", requestId, url, partialFile));
        HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(FileDownloader.ERROR_DOWNLOAD_FAIL,
                        e.getMessage(),
                        e);
                synchronized (downloadingUrls) {
                    downloadingUrls.remove(urlKey);
                }
                Logger.error(TAG,
                        String.format("[ %s ] ERROR_DOWNLOAD_FAIL: %s", requestId, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The new count adds one to the value read before the request was sent. Only
                    // successful status codes reach this point.
                    synchronized (urlCache) {
                        urlCache.put(urlKey, cachedCount != null ? cachedCount + 1 : 1);
                    }
                    // Saved before the body is read, so the history counts successful responses
                    // even when the body later fails.
                    saveHistory();

                    FileOutputStream outStream = null;
                    // Only a 206 continues the partial file; a server that ignores the Range
                    // answers 200 with the whole body, which then replaces it.
                    final long resumedOffset = response.code() == 206 ? startOffset : 0;
                    try {
                        InputStream in = response.body().byteStream();
                        long length = response.body().contentLength();
                        long totalLength = resumedOffset + length;
                        // With contentLength -1 (unknown) and no resume, totalLength is -1 and the
                        // request fails with ERROR_CHUNK_BODY. A 206 resumed at 3000 with a
                        // 7000-byte body gives 10000.
                        if (totalLength != -1) {
                            // 清理缓存
                            trimCache(totalLength - resumedOffset);

                            // Appends when a range was resumed and overwrites otherwise, so
                            // resumed bytes follow the existing partial data.
                            outStream = new FileOutputStream(partialFile, resumedOffset > 0);

                            long downCount = resumedOffset;
                            // oldProgress is the next reporting step in units of 4 percent. A
                            // fresh download starts at 0, so the first read always reports.
                            // Resuming at 50% gives 12, so the first read (at least 48%) reports
                            // and moves to 13, and later reports need 52%, 56% and so on. At most
                            // one report is made per read.
                            int oldProgress = (int) ((downCount) * 1.0f / totalLength * 100) / 4;

                            byte[] b = new byte[2048];
                            int read;
                            while ((read = in.read(b)) != -1) {
                                outStream.write(b, 0, read);
                                downCount += read;
                                int progress =
                                        (int) (((float) (downCount)) / totalLength * 100);
                                if (progress >= oldProgress * 4) {
                                    oldProgress++;
                                    listener.onProgress(downCount, totalLength);
                                }
                            }
                            outStream.flush();

                            // 成功后把 partial 目录下的文件移到目标路径
                            if (FileUtil.moveFile(partialFile, targetFile)) {
                                // A null or empty md5 skips the check. On a mismatch the moved
                                // file is left at the target and ERROR_MD5_MISMATCH is reported.
                                if (TextUtils.isEmpty(md5) || Md5Utils.checkMd5(md5, targetFile)) {
                                    listener.onSuccess(targetFile);
                                    // Returning here still runs the finally block, which releases
                                    // the key and closes the response and the stream.
                                    return;
                                } else {
                                    listener.onError(FileDownloader.ERROR_MD5_MISMATCH,
                                            "md5 mismatch: " + targetFile.getAbsolutePath(),
                                            null);
                                    Logger.error(TAG, String
                                            .format("[ %s ] ERROR_MD5_MISMATCH: %s", requestId,
                                                    targetFile));
                                }
                            } else {
                                listener.onError(FileDownloader.ERROR_COPY_FILE,
                                        "move file failed: " + targetFile.getAbsolutePath(), null);
                                Logger.error(TAG,
                                        String.format("[ %s ] ERROR_COPY_FILE: %s", requestId,
                                                targetFile));
                            }
                        } else {
                            listener.onError(FileDownloader.ERROR_CHUNK_BODY,
                                    "Response unknown ContentLength: " + url,
                                    null);
                            Logger
                                    .error(TAG, String.format("[ %s ] ERROR_CHUNK_BODY", requestId));
                        }

                    } catch (IOException e) {
                        // Read or write failures leave the bytes written so far in the partial
                        // file, so a later call with openPartial can resume from them.
                        listener.onError(FileDownloader.ERROR_DOWNLOAD_FILE,
                                "download fail: " + url,
                                e);
                        Logger.error(TAG,
                                String.format("[ %s ] ERROR_DOWNLOAD_FILE: %s", requestId, e
                                        .getMessage()));
                    } finally {
                        // Releasing the key in finally covers success, MD5 and move errors,
                        // unknown length and IO failures alike.
                        synchronized (downloadingUrls) {
                            downloadingUrls.remove(urlKey);
                        }
                        try {
                            response.close();
                            if (outStream != null) {
                                outStream.close();
                            }
                        } catch (IOException e) {
                            Logger.error(TAG, "close error: " + e.getMessage(), e);
                        }
                    }
                } else {
                    // The key is released before the retry below, or the retried call would be
                    // rejected as already downloading.
                    synchronized (downloadingUrls) {
                        downloadingUrls.remove(urlKey);
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("code:").append(response).append(", message:")
                            .append(response.message());
                    // 416: Requested Range Not Satisfiable
                    // 在 partial 目录下下载进行中文件的大小，和请求的实际文件大小不一致引起
                    if (response.code() == 416) {
                        // 416 means the requested range does not fit the remote file. The stale
                        // partial file is removed and the same download is posted to the main
                        // thread. With no partial file, the retry sends no Range header and starts
                        // at zero under a new request id, and the listener gets no error for the
                        // 416.
                        FileUtil.deleteByRename(partialFile);
                        MonitorUtils.logEvent(TAG, "ErrorResponse416", response.message());
                        ThreadUtils.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                download(url, targetFile, listener, openPartial, md5);
                            }
                        });
                    } else {
                        listener.onError(FileDownloader.ERROR_RESPONSE_CODE, sb.toString(), null);
                        Logger.error(TAG,
                                String.format("[ %s ] ERROR_RESPONSE_CODE: %s", requestId, sb
                                        .toString()));
                    }
                }
            }
        });
    }

    /**
     * Synchronized so concurrent successful responses do not write the history file at the same
     * time. Write errors are ignored.
     */
    private synchronized void saveHistory() {
        Map<String, Integer> map = urlCache.snapshot();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(historyFile));
            out.writeUnshared(map);
            out.flush();
        } catch (IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Deletes partial files, oldest modification time first, until their total plus incomingBytes
     * is below 100 MB. For example, 90 MB on disk plus a 20 MB body gives 110 MB, so old files go
     * until at least 10 MB is freed. If the directory size cannot be read, length stays 0 and
     * nothing is deleted.
     */
    private void trimCache(long incomingBytes) {
        long length = 0;
        try {
            long size = FileUtil.getDirSize(partialDir);
            length = size + incomingBytes;
        } catch (Exception e) {
            Logger.error(TAG, "get partial total length failed: " + e.getMessage(), e);
        }

        File[] files = partialDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        Iterator<File> iterator = list.iterator();
        // 100MB
        while (length >= 104857600L) {
            if (!iterator.hasNext()) {
                return;
            }

            File child = iterator.next();
            Logger.debug(TAG, "Clean download cache: " + child.getAbsolutePath());
            // Removal only drops the file from this local list, so each file is looked at once.
            iterator.remove();
            // 保险起见，如果文件名对应的地址有下载中的文件则不删除
            if (downloadingUrls.contains(child.getName())) {
                continue;
            }

            long fileSize = child.length();
            // A file whose deletion fails is not subtracted, so the loop moves on to the next
            // oldest file.
            if (FileUtil.deleteByRename(child)) {
                length -= fileSize;
            }
        }
    }

}
