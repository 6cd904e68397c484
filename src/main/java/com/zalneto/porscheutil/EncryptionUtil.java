package com.zalneto.porscheutil;

public class EncryptionUtil {

    static {
        // The C++ runtime library is loaded before porsche, once per class load, so the native
        // methods below can be linked.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("porsche");
    }

    /**
     * 加密数据
     *
     * @param src     源数据
     * @param keyArr  key数组
     * @param size    长度
     * @return        加密后的结果
     */
    public static native byte[] encrypt(byte[] src, byte[] keyArr, int size);

    /**
     * 处理给定原始数据
     *
     * @param bytes 原始数据
     * @return      处理结果
     */
    public static native byte[] md5Decrypt(byte[] bytes);

    /**
     * 解密数据
     *
     * @param src      源数据
     * @param keyArr   key数组
     * @param size     长度
     * @return         解密后的结果
     */
    public static native byte[] decrypt(byte[] src, byte[] keyArr, int size);

    public static native  int getVersion();

    /**
     * All methods here are native; their behaviour lives in the porsche library.
     */
    public static native byte[] getKey();
}
