package com.obdetro.reswizard.update;

import com.evsafen.sdk.bus.StringRegistry;

/**
 * QP更新相关事件
 */
public class QpUpdateEvents {

    /**
     * Each code is the int that StringRegistry hands back for its label, so events are compared by
     * code and never by label.
     */
    public static final int EVENT_QP_INFO_REQUEST =
            StringRegistry.register("开始请求QP信息");
    /**
     * The percentage stops at 70, because ResWizardUpdater scales download progress down.
     */
    public static final int EVENT_UPDATE_PROGRESS =
            StringRegistry.register("更新进度条");// value: List {Integer:百分比值, Boolean:是否强更}
    public static final int EVENT_REQUEST_OFFLINE_FAILED =
            StringRegistry.register("请求离线包失败");// value: List {String:错误信息, Boolean:是否强更}
    /**
     * The Integer is the largest package timeout, in milliseconds, and QpWaitingUpdater uses it as
     * its download wait.
     */
    public static final int EVENT_WAIT_DOWNLOAD_DURATION =
            StringRegistry.register("等待QP的下载时长");// value: List<Any> {Integer:时长，Collection<Package>:所有待下载的包,String:待下载的包概述信息}
    public static final int EVENT_NO_UPDATABLE_QP =
            StringRegistry.register("没有可更新的QP");
    public static final int EVENT_DOWNLOAD_FAILED =
            StringRegistry.register("QP下载失败");// value: List<Any> {Package p, String info, String msg}
    public static final int EVENT_REPLACE_SUCCESS =
            StringRegistry.register("替换成功");// value: List<Any> {Package p, String info}
    public static final int EVENT_FORCE_UPDATE_START =
            StringRegistry.register("开始强更");
    public static final int EVENT_FORCE_UPDATE_END =
            StringRegistry.register("结束强更");
    /**
     * Without a value the check runs at once.
     */
    public static final int EVENT_REQUEST_UPDATE =
            StringRegistry.register("请求更新QP");// value: Integer 超时时间

}
