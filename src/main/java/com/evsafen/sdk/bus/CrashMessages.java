/*
 * Registers the crash-report prompt texts with StringRegistry when the class loads, and each
 * constant holds the returned id. The id values therefore depend on how many texts were registered
 * before this class.
 */
package com.evsafen.sdk.bus;

/**
 * 崩溃信息相关的提示文本编号
 */
public class CrashMessages {

    public static final int handleCrashInfo = StringRegistry.register("处理崩溃信息");

    public static final int noCrashInfo = StringRegistry.register("查无崩溃信息");

    public static final int sendCrashLogFailed = StringRegistry.register("发送崩溃日志失败");

    public static final int sendCrashLogSuccess = StringRegistry.register("发送崩溃日志成功");

    public static final int crashLogAlreadySent = StringRegistry.register("崩溃日志已经发送过");

    public static final int onlyOneCrashLog = StringRegistry.register("只有一个崩溃日志");

}
