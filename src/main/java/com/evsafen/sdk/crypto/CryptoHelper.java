package com.evsafen.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.evsafen.sdk.utils.Logger;
import com.zalneto.porscheutil.EncryptionUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Text encryption over the native cipher of EncryptionUtil: the ciphertext is one line of Base64.
 * Every failure, including a missing native library or a text that is no ciphertext, gives "".
 */
public class CryptoHelper {

    private static final String TAG = "CryptoHelper";
    private static volatile CryptoHelper instance;

    private final SharedPreferences keyPrefs;

    private CryptoHelper(Context context) {
        keyPrefs = context.getSharedPreferences("reactk", Context.MODE_PRIVATE);
    }

    public static CryptoHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (CryptoHelper.class) {
                if (instance == null) {
                    instance = new CryptoHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * True when the native cipher is loaded.
     */
    public boolean hasEncryption() {
        try {
            return EncryptionUtil.getVersion() >= 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The key of the cipher; the library holds one key for every version.
     */
    public byte[] getKey(boolean current) {
        try {
            return EncryptionUtil.getKey();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The key version: the library's when current, else the one the stored data was written with
     * ("reactk" version, the library's when none is stored); -1 without the library.
     */
    public int getOffset(boolean current) {
        try {
            int version = EncryptionUtil.getVersion();
            return current ? version : keyPrefs.getInt("version", version);
        } catch (Throwable t) {
            return -1;
        }
    }

    public String encrypt(String text) {
        return encrypt(text, getOffset(true));
    }

    public String decrypt(String text) {
        return decrypt(text, getOffset(true));
    }

    public String encrypt(String text, int version) {
        if (text == null || version < 0) {
            return "";
        }
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            byte[] cipher = EncryptionUtil.encrypt(plain, getKey(true), plain.length);
            return cipher == null ? "" : Base64.encodeToString(cipher, Base64.NO_WRAP);
        } catch (Throwable t) {
            Logger.error(TAG, "encrypt failed", t);
            return "";
        }
    }

    public String decrypt(String text, int version) {
        if (text == null || text.isEmpty() || version < 0) {
            return "";
        }
        try {
            byte[] cipher = Base64.decode(text, Base64.NO_WRAP);
            byte[] plain = EncryptionUtil.decrypt(cipher, getKey(false), cipher.length);
            // text that was not made by encrypt decrypts to bytes that are not UTF-8
            return plain == null ? "" : StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
        } catch (Throwable t) {
            Logger.error(TAG, "decrypt failed", t);
            return "";
        }
    }
}
