/*
 * Produces lowercase hex MD5 digests: md5 hashes a string's UTF-8 bytes, calculate streams a file
 * through a fresh digest, and checkMd5 compares a file's digest with an expected one, answering ""
 * or false instead of throwing when the file cannot be read.
 */
package com.evsafen.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex.
 */
public class Md5Utils {

    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        MessageDigest digest = newDigest();
        return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns "" when the file cannot be read.
     */
    public static String calculate(File file) {
        MessageDigest digest = newDigest();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file is read in 8 KB chunks so memory stays flat for any size, and only the n
            // bytes each read returned reach the digest.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            return "";
        } finally {
            FileUtil.closeQuietly(in);
        }
    }

    /**
     * False for an unreadable file; true with no expected digest, as there is nothing to check
     * against; the case of the hex is ignored.
     */
    public static boolean checkMd5(String md5, File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        return md5 == null || md5.isEmpty() || md5.equalsIgnoreCase(calculate(file));
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this is not expected; it is rethrown
            // unchecked so callers need no handling.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xf after the shift drops sign extension: byte 0xAB is -85, >> 4 gives -6, &
            // 0xf gives 10, written 'a'.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
