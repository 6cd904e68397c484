/*
 * Static file helpers that read UTF-8 text with Okio and round-trip encrypted text through
 * CryptoHelper, using the AppContextHolder context. They also delete files with a truncate
 * fallback, clear directories and copy files with plain streams. Failures are logged through
 * Logger, or reported, and end as "" or a silent return rather than an exception.
 * readDecryptedText reads with readText and then decrypts, and writeEncryptedText encrypts before
 * writing, so the two pair up on the same file.
 */
package com.evsafen.sdk.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evsafen.sdk.crypto.CryptoHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileHelper {
    private static final String TAG = "FileUtils";



    public static String readDecryptedText(File file) {

        // The file is read before the context is checked, so without a context the content is read
        // and then discarded.
        String content = readText(file);

        if (AppContextHolder.getContext() == null) {
            return "";
        }
        // A missing file, a read error or a zero-length file all arrive here as "", which returns
        // "" without calling decrypt.
        if (TextUtils.isEmpty(content)) {
            return "";
        }

        return CryptoHelper.getInstance(AppContextHolder.getContext()).decrypt(content);
    }

    public static String readText(File file) {

        if (file == null) {
            return "";
        }

        BufferedSource bufferedSource = null;
        String content;

        try {
            // Okio.source throws FileNotFoundException for an absent file, and the catch below
            // handles it.
            bufferedSource = Okio.buffer(Okio.source(file));

            content = bufferedSource.readUtf8();

            if (TextUtils.isEmpty(content)) {
                return "";
            }
            return content;
        } catch (FileNotFoundException ex1) {
            Logger.error(TAG, "file not found", ex1);
        } catch (IOException ex2) {
            Logger.error(TAG, "exception", ex2);
        } finally {
            // The finally also runs after the return above, so the source is closed on success as
            // well as on failure.
            closeQuietly(bufferedSource);
        }
        return "";
    }

    public static void writeEncryptedText(File file, String content) {
        if (file == null) {
            return;
        }
        // Null or empty content writes nothing, so an existing file keeps its old contents.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (AppContextHolder.getContext() == null) {
            return;
        }

        String encryptData = CryptoHelper.getInstance(AppContextHolder.getContext()).encrypt(content);
        // If encryption yields empty output, the file is left untouched.
        if  (TextUtils.isEmpty(encryptData)) {
            return;
        }

        BufferedSink bufferedSink = null;
        try {
            // Okio.sink truncates the file, so the encrypted text replaces the previous contents.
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
     * path must be non-null, because new File(null) throws NullPointerException.
     */
    public static String readTextFromPath(String path) {
        return readText(new File(path));
    }

    /**
     * Null arrays and null entries are skipped, and an IOException from one close does not stop
     * the remaining ones from closing.
     */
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

    public static void deleteFile(@NonNull File file) {
        if (!file.exists()) {
            return;
        }
        // When delete fails, the file is emptied instead, so a later readText returns "".
        if (!file.delete()) {
            truncateFile(file);
        }
    }

    public static void truncateFile(@NonNull File file) {
        FileWriter fileWriter = null;
        try {
            // Opening a FileWriter without append truncates the file to zero length, so nothing
            // needs to be written.
            fileWriter = new FileWriter(file);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fileWriter);
        }
    }

    // 删除文件夹
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // A plain file passed in is left in place; only directory trees are removed.
        if (!file.isDirectory()) {
            return;
        }

        File[] files = file.listFiles();
        for (File file1 : files) {
            if (file1.isFile()) {
                file1.delete();
            } else if (file1.isDirectory()) {
                //递归调用
                deleteRecursively(file1);
            }
        }
        // The directory is deleted last, because File.delete removes a directory only once it is
        // empty.
        file.delete();
    }


    public static void copyFile(File source, File target) {
        try {
            // 打开原文件
            FileInputStream in = new FileInputStream(source);
            // 打开连接到目标文件的输出文件流
            FileOutputStream out = new FileOutputStream(target);
            // Each read fills at most 2048 * 1024 = 2,097,152 bytes, and len limits each write to
            // the bytes actually read until read returns -1.
            byte[] buff = new byte[2048 * 1024];
            int len = 0;
            //将输入流的数据写到输出流
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            // 关闭文件流
            in.close();
            // 清空缓存
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a missing source, is printed and reported through
            // Logger.report instead of being thrown, so the caller learns nothing of the outcome.
            Logger.report(TAG, "copyFiles exception!" + e.getMessage());
        }
    }

    //清空文件夹中的文件
    public static void deleteFilesInDir(File sourceDir) {
        if (sourceDir == null || !sourceDir.exists()) {
            return;
        }
        if (!sourceDir.isDirectory()) {
            return;
        }
        File[] files = sourceDir.listFiles();
        for (File file1 : files) {
            // Only regular files at the top level are deleted; subdirectories and their contents
            // stay.
            if (file1.isFile()) {
                file1.delete();
            }
        }
    }
}
