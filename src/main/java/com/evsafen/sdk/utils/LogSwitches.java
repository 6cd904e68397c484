package com.evsafen.sdk.utils;

/**
 * The "Shop" log strategy: prints like DefaultLogPrinter, and its switches decide which LogDog
 * queues take entries.
 */
public class LogSwitches extends DefaultLogPrinter {
    public static boolean dogEnabled = true;
    public static boolean jsonEnabled = true;
    public static boolean debugEnabled = true;
    public static boolean verboseEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean warnEnabled = true;
    public static boolean errorEnabled = true;
    public static boolean entryEnabled = true;
}
