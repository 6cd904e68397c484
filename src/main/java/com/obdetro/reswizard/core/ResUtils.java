/*
 * Static helpers for the resource loader. It computes an MD5 hex digest of a file, holds the
 * application context and its AssetManager once init stores them, maps the active connection to a
 * coarse network code, deletes or renames files with logging on failure, and builds a lookup key
 * from a URL's host and encoded path. ResWizard.init calls init, and ResWizard.openResource uses
 * getHostAndPath to key its resource map.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import okhttp3.HttpUrl;

public class ResUtils {

    public static final String TAG = "Utils";

    static private AssetManager assets;
    static private Context appContext;

    /**
     * Lowercase hex characters indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Each byte becomes two characters, high nibble first, so the output is twice the input
     * length. For byte 0xA7, masking with 0xF0 gives 0xA0, which shifts to 10 and yields 'a', and
     * the low nibble 0x07 yields '7', giving "a7". Masking before the shift keeps negative bytes
     * from producing indexes outside 0..15.
     */
    private static String toHex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xF0;
            out.append(HEX_DIGITS[v >>> 4]);
            v = data[i] & 0x0F;
            out.append(HEX_DIGITS[v]);
        }
        return out.toString();
    }

    /**
     * Feeds the file through MD5 in 1024-byte chunks and returns 32 lowercase hex characters. Any
     * exception from opening the file, reading it or looking up the algorithm prints "error" and
     * returns null.
     */
    static String fileDigest(File file) {
        String digest = null;

        try {
            byte[] buf = new byte[1024];
            InputStream is = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");  //返回实现指定摘要算法的 MessageDigest 对象。
            int len;
            // Only the bytes actually read in each pass (len) go into the digest, so a short final
            // chunk does not add stale buffer bytes.
            while ((len = is.read(buf)) > 0) {
                md.update(buf, 0, len);
            }
            is.close();
            digest = toHex(md.digest());
        } catch (Exception e) {
            System.out.println("error");
        }
        return digest;
    }

    /**
     * getAssets and getAppContext return null until this has run.
     */
    static void init(Context context) {
        appContext = context;
        assets = context.getAssets();
    }

    static AssetManager getAssets() {
        return assets;
    }

    static Context getAppContext() {
        return appContext;
    }

    /**
     * @param cxt
     * @return 0:无网络或未知 1:2g 2:3g 3:4g  4:WIFI
     */
    public static int getNetworkType(Context cxt) {
        // Returns 0 for a null context, for no active network, and for mobile subtypes not listed
        // below (for example HSPA+ or unknown). Wi-Fi is 4 whatever its subtype.
        int netType = 0;
        if (cxt == null) {
            return netType;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) cxt
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = 4;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = networkInfo.getSubtype();
            if (nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                    || nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nSubType == TelephonyManager.NETWORK_TYPE_EDGE) {
                netType = 1;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                netType = 2;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_LTE) {
                netType = 3;
            }
        }
        return netType;
    }

    /**
     * File.delete returns false when the file is missing or cannot be removed. That case is only
     * logged with msg and the file name, and the caller gets no signal.
     */
    public static void deleteFile(File file, String msg) {
        boolean success = file.delete();
        if (success == false) {
            Logger.error("QP>Utils", msg);
            Logger.record("QPPackage", "Cannot delete file " + file.getName());
        }
    }

    /**
     * A false result from renameTo is only logged, as in deleteFile, and the caller is not told.
     */
    public static void renameFile(File src, File dest, String msg) {
        boolean success = src.renameTo(dest);
        if (success == false) {
            Logger.error("QP>Utils", msg);
            Logger.record("QPPackage", "Cannot rename file " + src.getName() + "" + dest.getName());
        }
    }

    static String getHostAndPath(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(httpUrl.host()).append(httpUrl.encodedPath());
        return builder.toString();
    }
}
