/*
 * Returns the empty string literal through one static method.
 */
package com.evsafen.sdk.utils;

/**
 * 返回空值的工具类
 */
public class EmptyValues {



    /**
     * 返回空字符串
     */
    public static String getEmptyString() {
        return "";
    }
}
