/*
 * A bridge module that gives JS file operations confined to a cache directory chosen by dirKey
 * through FileUtil.getCacheDirPath. Each method joins the caller's name to that directory, and
 * isInsideDir checks that the canonical path stays inside it before any disk access.
 * getAvailableFile adds an existence check and rejects the promise itself, so callers just stop
 * when it returns null. startDownload resolves as soon as the download is handed to
 * FileDownloader. Progress and the final result reach JS later as downloadProgressEvent and
 * downloadFinishEvent, sent through EventSender to this module's project. The other methods
 * resolve with small maps that echo fileName.
 */
package com.obdetro.react.modules.file;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.obdetro.react.utils.EventSender;
import com.evsafen.sdk.network.FileDownloader;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.Md5Utils;

import java.io.File;
import java.io.IOException;

public class FileModule extends ReactContextBaseJavaModule {
    private static final String TAG = "FileModule";


    public FileModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXFileModule";
    }


    @ReactMethod
    public void startDownload(final String url, final String fileName, String dirKey, boolean resume, Promise promise) {
        // Invalid input rejects the promise and returns, so nothing is downloaded and no events
        // follow.
        if (TextUtils.isEmpty(url)) {
            promise.reject("url cannot be null!!");
            Logger.e(TAG, "url cannot be null!!");
            return;
        }
        if (TextUtils.isEmpty(fileName)) {
            promise.reject("fileName cannot be null!!!");
            Logger.e(TAG, "url cannot be null!!");
            return;
        }
        String directory = "";
        String childName = fileName;
        // The split is at the last slash. For example, "a/b/c.zip" gives directory "a/b" and
        // childName "c.zip". A name without a slash keeps directory "" and childName equal to
        // fileName.
        if (fileName.contains("/")) {
            directory = fileName.substring(0, fileName.lastIndexOf("/"));
            childName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        String baseDir = FileUtil.getCacheDirPath(getReactApplicationContext(), dirKey);
        // Joined with a separator, as new File(dir, name) does; a leading '/' in fileName is kept
        // working, since File folds the doubled separator.
        directory = baseDir + "/" + directory;

        Logger.d(TAG, "directory: " + directory);
        Logger.d(TAG, "childName: " + childName);

        File target = new File(directory + "/" + childName);
        // This rejects names that climb out of the cache directory. For example, "../x.zip"
        // canonicalises to a sibling of baseDir and fails the check.
        if (!isInsideDir(baseDir, target)) {
            promise.reject("fileName is invalid!");
            Logger.e(TAG, "fileName is invalid!");
            return;
        }

        // The resume flag is passed straight through, and whether a partial file is continued is
        // up to FileDownloader.
        FileDownloader.getInstance().download(url, target, new FileDownloader.DownloadListener() {
            @Override
            public void onSuccess(File file) {
                // Status 1 marks success. A failure sends the downloader's own errorCode and
                // message under the same event name, so JS tells the two apart by status.
                EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "downloadFinishEvent", getDownloadResultMap(fileName, 1, "download success"), false);
                Logger.d(TAG, "download success and move file success: " + file.getAbsolutePath());
            }

            @Override
            public void onProgress(long downloadedBytes, long totalBytes) {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("fileName", fileName);
                // The casts truncate to int, so byte counts above 2147483647 do not fit the
                // reported values.
                writableMap.putInt("downloadedBytes", (int) downloadedBytes);
                writableMap.putInt("totalBytes", (int) totalBytes);
                EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "downloadProgressEvent", writableMap, false);
                Logger.d(TAG, "send progress to js: downloadedBytes: " + downloadedBytes + "totalBytes: " + totalBytes);
            }

            @Override
            public void onError(int errorCode, String message, @Nullable Exception ex) {
                EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "downloadFinishEvent", getDownloadResultMap(fileName, errorCode, message), false);
                Logger.d(TAG, "download failed: " + message);
            }
        }, resume);
        // This resolves once the download has been started, not when it finishes, and a download
        // that later fails still resolved here.
        promise.resolve("start download success!!");
        Logger.d(TAG, "start download success");
    }


    @ReactMethod
    public void getFileMd5(String fileName, String dirKey, Promise promise) {
        File file = getAvailableFile(fileName, dirKey, promise);
        if (file != null) {
            String md5 = Md5Utils.calculate(file);
            // A null checksum from Md5Utils is treated as a failed calculation.
            if (md5 == null) {
                promise.reject("Get file's md5 failed!");
                Logger.d(TAG, "Get file's md5 failed!");
            } else {
                promise.resolve(getWritableMap(fileName, "md5", md5));
                Logger.d(TAG, "getMd5 success: " + md5);

            }
        }
    }

    @ReactMethod
    public void deleteFile(String fileName, String dirKey, Promise promise) {
        File file = getAvailableFile(fileName, dirKey, promise);
        if (file != null) {
            // The promise follows the boolean from deleteByRename: true resolves "succ", and false
            // rejects.
            if (FileUtil.deleteByRename(file)) {
                promise.resolve("succ");
                Logger.d(TAG, "delete file success");
            } else {
                promise.reject("delete failed!");
                Logger.d(TAG, "delete file failure");

            }
        }


    }

    @ReactMethod
    public void getLocalFileLength(String fileName, String dirKey, Promise promise) {
        File file = getAvailableFile(fileName, dirKey, promise);
        if (file != null) {
            long length = file.length();
            // The length is sent as a decimal string, so JS gets "1024" rather than a number.
            promise.resolve(getWritableMap(fileName, "fileLength", String.valueOf(length)));
            Logger.d(TAG, "getLocalFileLength success: " + length);

        }
    }


    @ReactMethod
    public void readFile(String fileName, String dirKey, Promise promise) {
        File file = getAvailableFile(fileName, dirKey, promise);
        if (file != null) {
            String text = FileUtil.readText(file);
            promise.resolve(getWritableMap(fileName, "data", text));
        }
    }

    @ReactMethod
    public void writeFile(String fileName, String content, String dirKey, boolean append, Promise promise) {
        // Unlike the read methods, this neither rejects an empty name nor requires the file to
        // exist. A path outside the directory and a failed write both reject with the same
        // "error".
        String dir = FileUtil.getCacheDirPath(getReactApplicationContext(), dirKey);
        File file = new File(dir, fileName);
        if (!isInsideDir(dir, file)) {
            promise.reject("error");
            return;
        }
        if (FileUtil.writeText(file, content, append)) {
            promise.resolve("succ");
        } else {
            promise.reject("error");
        }
    }

    @ReactMethod
    public void checkFileExists(String fileName, String dirKey, Promise promise) {
        if (TextUtils.isEmpty(fileName)) {
            promise.reject("FileName can not be null!");
            Logger.d(TAG, "FileName can not be null!");
        } else {
            String dir = FileUtil.getCacheDirPath(getReactApplicationContext(), dirKey);
            File file = new File(dir, fileName);
            if (!isInsideDir(dir, file)) {
                promise.reject("FileName is invalid!");
                Logger.d(TAG, "FileName is invalid!");
                return;
            }
            // Existence is reported in the resolved map, so a missing file still resolves with
            // exists false instead of rejecting.
            boolean result = true;
            if (!file.exists()) {
                result = false;
                Logger.d(TAG, "The file is not exists");
            }
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("fileName", fileName);
            writableMap.putBoolean("exists", result);
            promise.resolve(writableMap);
            Logger.d(TAG, "The file exists result is " + result);
        }
    }

    @ReactMethod
    public  void checkFileList(String filePath, String dirKey, Promise promise){
        String cacheDirPath = FileUtil.getCacheDirPath(getReactApplicationContext(), dirKey);
        // filePath is appended with no separator, so it must bring its own leading "/". For
        // example, "/img" lists the "img" folder inside the cache directory.
        File file = new File(cacheDirPath + filePath);
        if (!isInsideDir(cacheDirPath, file)) {
            promise.reject("file path is invalid!");
        } else if( !file.exists()){
            promise.reject("file not exists!");
        } else{
            String [] list = file.list();
            // File.list gives null when the path is not a directory. A plain file therefore
            // resolves with an empty list, the same as an empty folder.
            if( list == null || list.length == 0){
                list = new String [0];
            }
            WritableNativeArray arr = Arguments.fromJavaArgs(list);
            WritableMap map = Arguments.createMap();
            map.putArray("fileList", arr);
            promise.resolve(map);
            Logger.d(TAG, "checkFileList success");
        }
    }

    /**
     * The shared guard for read, MD5, length and delete. It returns a usable file, or it rejects
     * the promise and returns null, so callers must not reject again on null.
     */
    private File getAvailableFile(String fileName, String dirKey, Promise promise) {
        File file = null;
        if (TextUtils.isEmpty(fileName)) {
            promise.reject("FileName can not be null!");
            Logger.d(TAG, "FileName can not be null!");
        } else {
            String dir = FileUtil.getCacheDirPath(getReactApplicationContext(), dirKey);
            file = new File(dir, fileName);
            if (!isInsideDir(dir, file)) {
                promise.reject("FileName is invalid!");
                file = null;
                Logger.d(TAG, "FileName is invalid!");
            } else if (!file.exists()) {
                promise.reject("The file is not exists");
                file = null;
                Logger.d(TAG, "The file is not exists");
            }
        }
        return file;
    }

    /**
     * Canonical paths resolve "..", so both sides are compared in their final form. The trailing
     * separator on the prefix stops a sibling such as "/cache/ab2" from matching base "/cache/ab".
     * The directory itself counts as inside, and an IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private WritableMap getWritableMap(String fileName, String key, String value) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("fileName", fileName);
        writableMap.putString(key, value);
        return writableMap;
    }

    /**
     * Status is 1 on success, or the downloader's errorCode on failure.
     */
    private WritableMap getDownloadResultMap(String fileName, int status, String message) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("fileName", fileName);
        writableMap.putInt("status", status);
        writableMap.putString("message", message);
        return writableMap;
    }
}
