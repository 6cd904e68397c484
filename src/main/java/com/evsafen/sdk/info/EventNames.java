/*
 * String constants naming monitoring events, arranged in five groups for local packages, log
 * reporting, encryption, app config and SQLite. Each group opens with a short group value and
 * continues with detail events. In four of the groups every detail value starts with the group
 * value and an underscore. The class has no state and no methods.
 */
package com.evsafen.sdk.info;

/**
 * Every field is a static final String literal, so Java inlines the value into each class that
 * reads it. After a value changes, classes compiled separately keep the old text until they are
 * recompiled.
 */
public class EventNames {
    public static final String LOCAL_PACKAGE = "localpackage";
    public static final String LOCAL_PACKAGE_FILE_MD5_CHECK_FAILED = "localpackage_packagefile_md5checkfailed"; // 包文件MD5校验失败
    public static final String LOCAL_PACKAGE_RUNNING_FILE_MODIFIED = "localpackage_runningfile_modified"; // 加载本地包文件发现被修改
    public static final String LOCAL_PACKAGE_PATCH_DOWNLOAD_MD5_FAILED = "localpackage_download_md5checkfailed_patch"; // 增量包下载MD5校验失败
    public static final String LOCAL_PACKAGE_FULL_DOWNLOAD_MD5_FAILED = "localpackage_download_md5checkfailed_full"; // 全量包下载MD5校验失败

    public static final String LOCAL_PACKAGE_SOURCE_REQUEST_ONLINE = "localpackage_source_requestonline"; // 在线检查包版本
    public static final String LOCAL_PACKAGE_CHECK_UPDATE_ERROR = "localpackage_checkupdate_resulterror";
    public static final String LOCAL_PACKAGE_DOWNLOAD_FULL_URL = "localpackage_download_fullurl"; // 下载全量包地址的参数
    public static final String LOCAL_PACKAGE_DOWNLOAD_BREAKPOINT_OUT = "localpackage_download_breakpointout";

    public static final String UELOG = "uelog"; // 数据上报相关错误监控
    public static final String UELOG_LOG_LOST = "uelog_log_lost"; // 日志丢失了
    /**
     * This is the only value with an upper-case letter, so any code that compares it by exact text
     * must keep the capital M.
     */
    public static final String UELOG_LOGSIZE_EXCEED_1M = "uelog_logsize_exceed1M"; // 日志大小超过了1M
    public static final String UELOG_STORAGE_NO_SPACE = "uelog_storage_havenospace"; // 存储空间不足

    public static final String ENCRYPT = "encrypt"; // 加密相关错误监控
    public static final String ENCRYPT_DECRYPT_ERROR = "encrypt_descrypt_error"; // 解密错误
    public static final String ENCRYPT_ENCRYPT_ERROR = "encrypt_encrypt_error"; // 加密错误

    public static final String APP_CONFIG = "appconfig"; // appConfig相关错误
    public static final String APP_CONFIG_UPDATE_NOT_JSON = "appconfig_updateappconfig_notjson"; // 更新appConfig的数据格式异常(非json格式)

    public static final String EVSAFEN_SQLITE = "woempexsqlite"; // EvsafenSqlite相关错误监控
    public static final String EVSAFEN_SQLITE_UPGRADE_VERSION_ERROR = "wormpexsqlite_upgrade_version_error"; // 升级时版本号异常
    public static final String EVSAFEN_SQLITE_OPEN_VERSION_ERROR = "wormpexsqlite_open_version_error"; // open时版本号异常
    public static final String EVSAFEN_SQLITE_FILE_BROKEN = "wormpexsqlite_file_broken"; // 数据库文件可能损坏
    public static final String EVSAFEN_SQLITE_CREATE_DIRECTORY_FAILED = "wormpexsqlite_createdirectory_failed"; // 创建文件所在目录失败
    public static final String EVSAFEN_SQLITE_OPEN_UNABLE = "wormpexsqlite_open_unable";
}
