/*
 * Registers each startup-trace message with StringRegistry and keeps the int it returns as a
 * public constant. Callers log startup steps through these ids rather than the text itself. All
 * fields are static initializers, so every message is registered together, in declaration order,
 * the first time the class is touched.
 */
package com.obdetro.kit;

import com.evsafen.sdk.bus.StringRegistry;

/**
 * 启动流程中使用的埋点字符串, 统一在这里注册
 */
public class StartupLogMessages {

    /**
     * The id for each field is whatever register returns at class initialization, not a fixed
     * number, so the constants are static final but not compile-time constants.
     */
    public static final int MSG_START_LAUNCH = StringRegistry
            .register("开始启动流程");
    public static final int MSG_CRASH_LOG_DONE = StringRegistry
            .register("崩溃日志处理完毕");
    public static final int MSG_APP_INIT_TIME_START = StringRegistry
            .register("开始初始化Application中耗时的内容");
    public static final int MSG_APP_INIT_DONE = StringRegistry
            .register("完成Application中的初始化");
    public static final int MSG_APP_INIT_TIME_ELAPSED = StringRegistry
            .register("Application中的耗时内容已经初始化过了");
    public static final int MSG_INIT_RNX = StringRegistry
            .register("初始化RNX");
    public static final int MSG_INIT_RNX_OK = StringRegistry
            .register("初始化RNX成功");
    public static final int MSG_NATIVE_LOADED = StringRegistry
            .register("RNX Native加载完毕");
    public static final int MSG_BUSINESS_BUNDLE_LOADED = StringRegistry
            .register("业务包加载完毕");
    public static final int MSG_PLATFORM_BUNDLE_LOADED = StringRegistry
            .register("平台包加载完毕");
    public static final int MSG_RNX_LOAD_FAILED = StringRegistry
            .register("RNX加载失败");
    public static final int MSG_LOAD_DEBUG_BUTTON = StringRegistry
            .register("加载DebugButton");
    public static final int MSG_LOAD_DEBUG_BUTTON_OK = StringRegistry
            .register("加载DebugButton成功");
    public static final int MSG_LOAD_DEBUG_BUTTON_FAILED = StringRegistry
            .register("加载DebugButton失败");
    public static final int MSG_CREATE_ROOT_VIEW = StringRegistry
            .register("创建RootView");
    public static final int MSG_ROOT_VIEW_READY = StringRegistry
            .register("RootView初始化成功");
    public static final int MSG_CLEANUP_RESOURCES = StringRegistry
            .register("流程结束清理资源");

    /**
     * The entries from here on cover the move to ReactActivity, the QP info request, the scheme
     * callback and ReactActivity lifecycle events, after the launch, RNX and RootView steps above.
     */
    public static final int MSG_OPEN_REACT_ACTIVITY = StringRegistry
            .register("跳转到ReactActivity");

    public static final int MSG_REQUEST_QP_INFO = StringRegistry
            .register("开始请求QP信息");

    public static final int MSG_SCHEME_CALLBACK = StringRegistry
            .register("SchemeCallback");

    public static final int MSG_REACT_ON_DESTROY = StringRegistry
            .register("ReactActivity onDistory");

    public static final int MSG_REACT_ON_ACTIVITY_RESULT = StringRegistry
            .register("ReactActivity onActivityResult");
}
