/*
 * A second set of static file helpers built on Okio: encrypted text I/O through CryptoHelper, text
 * writes that report success, recursive deletion, directory listing and sizing, and moves done as
 * copy-then-delete. Every read and write method requires AppContextHolder to hold a context, even
 * the plain ones, and returns "" or false when it does not. I/O errors are logged through Logger
 * and end in those same empty or false results. moveFile depends on copyFile and then deleteFile,
 * so a failed copy leaves the source in place.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evsafen.sdk.crypto.CryptoHelper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Type keys that getCacheDirPath recognises.
     */
    private static final String CACHE_DIR_KEY = "cache";
    private static final String DATA_DIR_KEY = "data";

    public static String readDecryptedText(File file) {

        // The context is checked before anything is read, so nothing is opened when the context is
        // absent.
        if (file == null || AppContextHolder.getContext() == null) {
            return "";
        }

        String content;
        BufferedSource bufferedSource = null;

        try {

            bufferedSource = Okio.buffer(Okio.source(file));

            content = bufferedSource.readUtf8();

            if (TextUtils.isEmpty(content)) {
                return "";
            }

            // Decryption runs inside the try block, so the finally still closes the source after
            // it.
            return CryptoHelper.getInstance(AppContextHolder.getContext()).decrypt(content);

        } catch (FileNotFoundException ex1) {
            Logger.error(TAG, "file not found", ex1);
        } catch (IOException ex2) {
            Logger.error(TAG, "exception", ex2);
        } finally {
            closeQuietly(bufferedSource);
        }

        return "";
    }

    public static String readText(File file) {

        // Even a plain read with no decryption returns "" when no context is held.
        if (file == null || AppContextHolder.getContext() == null) {
            return "";
        }

        BufferedSource bufferedSource = null;

        try {

            bufferedSource = Okio.buffer(Okio.source(file));

            // The content is returned as read; an empty file gives "".
            return bufferedSource.readUtf8();

        } catch (FileNotFoundException ex1) {
            Logger.error(TAG, "file not found", ex1);
        } catch (IOException ex2) {
            Logger.error(TAG, "exception", ex2);
        } finally {
            closeQuietly(bufferedSource);
        }

        return "";
    }

    public static void writeEncryptedText(File file, String content) {

        // Nothing is written for a null file or empty content, so an existing file keeps its data.
        if (file == null || TextUtils.isEmpty(content)) {
            return;
        }

        if (AppContextHolder.getContext() == null) {
            return;
        }

        String encryptData = CryptoHelper.getInstance(AppContextHolder.getContext()).encrypt(content);

        if (TextUtils.isEmpty(encryptData)) {
            return;
        }

        BufferedSink bufferedSink = null;

        try {
            bufferedSink = Okio.buffer(Okio.sink(file));
            bufferedSink.writeUtf8(encryptData);
        } catch (FileNotFoundException ex1) {
            Logger.error(TAG, "file not found", ex1);
        } catch (IOException ex2) {
            Logger.error(TAG, "exception", ex2);
        } finally {
            closeQuietly(bufferedSink);
        }

    }

    /**
     * Returns true only when the content was written, and false for a null file, empty content, a
     * missing context or an I/O error.
     */
    public static boolean writeText(File file, String content, boolean append) {

        if (file == null || TextUtils.isEmpty(content)) {
            return false;
        }

        if (AppContextHolder.getContext() == null) {
            return false;
        }

        BufferedSink bufferedSink = null;

        try {
            // append false truncates the file first; append true adds to the end through
            // appendingSink.
            if (!append) {
                bufferedSink = Okio.buffer(Okio.sink(file));
            } else {
                bufferedSink = Okio.buffer(Okio.appendingSink(file));
            }
            bufferedSink.writeUtf8(content);

            // The finally runs after this return, and closeQuietly swallows any close failure, so
            // true still stands.
            return true;

        } catch (FileNotFoundException ex1) {
            Logger.error(TAG, "file not found", ex1);
        } catch (IOException ex2) {
            Logger.error(TAG, "exception", ex2);
        } finally {
            closeQuietly(bufferedSink);
        }

        return false;
    }


    public static void closeQuietly(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable closeable : closeables) {
                if (null != closeable) {
                    try {
                        closeable.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
            }
        }
    }


    /**
     * No existence check here: for a missing file delete fails, and truncateFile then creates the
     * file empty.
     */
    public static void deleteFile(@NonNull File file) {
        if (!file.delete()) {
            truncateFile(file);
        }
    }

    /**
     * Renames the file to a unique name first, then deletes the renamed file.
     */
    public static boolean deleteByRename(@NonNull File file) {
        // The millisecond clock value is appended directly to the path, so "a.log" becomes
        // something like "a.log12345".
        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
        // The result of renameTo is ignored; if the rename fails, to does not exist, delete
        // returns false and the original stays.
        file.renameTo(to);
        return to.delete();
    }

    public static void truncateFile(@NonNull File file) {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fileWriter);
        }
    }


    public static void deleteRecursively(File file) {

        if (file == null || !file.exists()) {
            return;
        }

        if (!file.isDirectory()) {
            // Unlike the FileHelper version, a plain file passed in is deleted here.
            file.delete();
            return;
        }
        File[] listFiles = file.listFiles();
        // A null from listFiles is treated like an empty listing, and only the directory itself is
        // deleted.
        if (listFiles == null || listFiles.length == 0) {
            file.delete();
            return;
        }
        for (File child : listFiles) {
            deleteRecursively(child);
        }
        // The directory is deleted after its children, because delete removes a directory only
        // once it is empty.
        file.delete();
    }

    public static String getCacheDirPath(Context context, String type) {

        String path;

        // A null or empty type and any unknown key all give the external cache dir; only "data"
        // maps to the internal files dir.
        if (TextUtils.isEmpty(type)) {
            path = context.getExternalCacheDir().getAbsolutePath();
            return path;
        }

        switch (type) {
            case CACHE_DIR_KEY:
                path = context.getExternalCacheDir().getAbsolutePath();
                break;
            case DATA_DIR_KEY:
                path = context.getFilesDir().getAbsolutePath();
                break;
            default:
                path = context.getExternalCacheDir().getAbsolutePath();
                break;
        }

        return path;
    }


    public static Set<String> listFileNames(File dir) {

        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            // Collections.emptySet is immutable, so callers must not add to the result in this
            // case.
            return Collections.emptySet();
        }

        File[] files = dir.listFiles();
        Set<String> names = new HashSet<>();

        for (File file : files) {
            // Only the bare names of direct children are collected, with no paths and no
            // recursion.
            names.add(file.getName());
        }

        return names;
    }


    /**
     * 拷贝文件，使用okio进行拷贝
     */
    public static boolean copyFile(File src, File dst) {

        BufferedSink sink = null;
        Source source = null;

        try {

            // Directories on either side are rejected before dst is opened, so an existing dst is
            // not truncated in that case.
            if (src.isDirectory() || dst.isDirectory()) {
                return false;
            }

            // FileOutputStream creates dst or truncates it before any bytes are copied.
            sink = Okio.buffer(Okio.sink(new BufferedOutputStream(new FileOutputStream(dst))));

            source = Okio.source(src);
            // write(source, byteCount) copies exactly src.length() bytes and throws EOFException,
            // an IOException, if the source ends sooner.
            sink.write(source, src.length());

            sink.flush();

            // success
            return true;

        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {

            // The source closes quietly, while a failure closing the sink is logged.
            closeQuietly(source);
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }

        }

        // fail
        return false;
    }

    public static boolean moveFile(File src, File dst) {

        // The start time is used only for the elapsed-time log line.
        final long s = System.currentTimeMillis();

        boolean succeed = copyFile(src, dst);

        boolean success = false;

        if (succeed) {
            // The source is deleted only after a successful copy. deleteFile falls back to
            // truncating, so success can be true while src still exists as an empty file.
            deleteFile(src);
            Logger.error(TAG, "move time: " + (System.currentTimeMillis() - s));
            success = true;
        }


        return success;
    }

    /**
     * 得到指定文件的大小
     *
     * @param s 文件
     * @return 文件大小
     */
    public static long getFileLength(File s) throws Exception {
        long size = 0;
        if (s.exists()) {
            // A missing file logs an error and yields 0.
            size = s.length();
        } else {
            Logger.error(TAG, "获取文件大小不存在!");
        }
        return size;
    }

    /**
     * 获取指定文件夹的大小
     *
     * @param f 文件夹
     * @return 文件夹大小
     */
    public static long getDirSize(File f) throws Exception {
        long size = 0;
        // Sums file lengths recursively, and a plain file gives its own length. For example, a
        // 10-byte file plus a subdirectory holding a 5-byte file gives 15; directory entries
        // themselves add nothing.
        if (f.isDirectory()) {
            File[] flist = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getDirSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } else {
            size = size + f.length();
        }
        return size;
    }

}
