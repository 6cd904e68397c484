/*
 * Static log front end for React Native code, with the same method shapes as android.util.Log.
 * Every call goes through log(), which asks ReactLogHelper.shouldLog whether the tag is on. If it
 * is, two flags decide whether the line is queued in logList for upload and whether it is printed
 * to Logcat. The flags are read from ReactLogHelper's settings when this class loads, and
 * ReactLogHelper.applySetting overwrites them later. ReactLogHelper drains logList, and both sides
 * lock on the list itself.
 */
package com.obdetro.react.devsupport.log;

import android.os.Build;
import android.util.Log;

import java.util.LinkedList;

/**
 * React Native 日志工具类
 */

public class Lg {

    /**
     * ReactLogHelper.FILTER_TAGS lists these tags as filter keys, and DevLogActivity checks
     * PERFORMANCE_TAG on save.
     */
    public static final String PERFORMANCE_TAG = "PERFORMANCE_LOG";
    public static final String NATIVE_TAG = "NATIVE";
    public static final String JS_TO_NATIVE_TAG = "JS->NATIVE";
    public static final String NATIVE_TO_JS_TAG = "NATIVE->JS";
    public static final String REACT_NATIVE_JS_TAG = "ReactNativeJS";
    public static final String TIMER_TAG = "TIMER";
    private static final String mPackageName = "Rnx";
    private static final String mDevice = Build.MODEL;
    /**
     * Sub-tags that ReactLogHelper.isTimerTag maps onto the TIMER_TAG filter.
     */
    public static final String TIMER_TIMING_TAG = "Timing";
    public static final String TIMER_JSCALL_TAG = "JSCall";
    public static final String TIMER_JSTIMERSEXECUTION_TAG = "JSTimersExecution";

    public static int v(String tag, String msg) {
        return log(tag, msg, Log.VERBOSE, null);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return log(tag, msg, Log.VERBOSE, tr);
    }

    public static int d(String tag, String msg) {
        return log(tag, msg, Log.DEBUG, null);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return log(tag, msg, Log.DEBUG, tr);
    }

    public static int i(String tag, String msg) {
        return log(tag, msg, Log.INFO, null);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return log(tag, msg, Log.INFO, tr);
    }

    public static int w(String tag, String msg) {

        return log(tag, msg, Log.WARN, null);
    }

    public static int w(String tag, String msg, Throwable tr) {

        return log(tag, msg, Log.WARN, tr);
    }

    public static int e(String tag, String msg) {
        return log(tag, msg, Log.ERROR, null);
    }

    /**
     * Uses the class's simple name as the tag.
     */
    public static int e(Class<?> clazz, String msg, Throwable tr) {
        return log(clazz.getSimpleName(), msg, Log.ERROR, tr);
    }

    /**
     * A call whose third argument is a Throwable picks the e(tag, msg, Throwable) overload
     * instead, because Java tries fixed-arity methods before varargs.
     */
    public static int e(String tag, String format, Object... args) {
        return log(tag, formatString(format, args), Log.ERROR, null);
    }

    private static String formatString(String msgFormat, Object... args) {
        // A null Locale means String.format applies no localization.
        return String.format(null, msgFormat, args);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return log(tag, msg, Log.ERROR, tr);
    }

    public static final int ASSERT = Log.ASSERT;

    public static final int DEBUG = Log.DEBUG;

    public static final int ERROR = Log.ERROR;

    public static final int INFO = Log.INFO;

    public static final int VERBOSE = Log.VERBOSE;

    public static final int WARN = Log.WARN;
    public static long jsCallStart = 0L;

    /**
     * LinkedList is not thread-safe, so every add and drain locks on this list.
     */
    protected static LinkedList<ReactLogModule> logList = new LinkedList<ReactLogModule>();

    /**
     * Reading this calls ReactLogHelper.getInstance() while the class loads. That builds the
     * helper and loads or creates the stored settings.
     */
    protected static boolean canSendLogServer = ReactLogHelper.getInstance().logSetting
            .isCanSendLogForServer();

    protected static boolean canPrintLogAS = ReactLogHelper.getInstance().logSetting
            .isCanPrintLogForAS();

    /**
     * log输出，自动处理是否向服务器端发送日志和以及输出到Android Studio的控制台去。
     *
     * @param tagString 日志的TAG
     * @param dataString 要传输的数据
     * @param type 日志级别
     * @param tr 异常堆栈
     * @return 始终返回0
     */
    public static int log(String tagString, String dataString, int type, Throwable tr) {

        ReactLogHelper helper = ReactLogHelper.getInstance();
        // shouldLog is false in production builds or with no settings, and then also clears
        // logList.
        if (helper.shouldLog(tagString, dataString)) {
            //服务器要发送log时先缓存
            if (canSendLogServer) {
                addLogToList(tagString, dataString);
            }
            if (canPrintLogAS) {
                // A level outside these five, such as ASSERT, prints nothing, though the line may
                // still be queued.
                switch (type) {
                    case VERBOSE:
                        if (tr == null)
                            Log.v(tagString, dataString);
                        else
                            Log.v(tagString, dataString + "; tr=" + tr.getMessage());
                        break;
                    case DEBUG:
                        if (tr == null)
                            Log.d(tagString, dataString);
                        else
                            Log.d(tagString, dataString + "; tr=" + tr.getMessage());
                        break;
                    case INFO:
                        if (tr == null)
                            Log.i(tagString, dataString);
                        else
                            Log.i(tagString, dataString + "; tr=" + tr.getMessage());
                        break;
                    case WARN:
                        if (tr == null)
                            Log.w(tagString, dataString);
                        else
                            Log.w(tagString, dataString + "; tr=" + tr.getMessage());
                        break;
                    case ERROR:
                        if (tr == null)
                            Log.e(tagString, dataString);
                        else
                            Log.e(tagString, dataString, tr);
                        break;
                }
            }
        }
        // Always 0, whatever was logged.
        return 0;

    }

    /**
     * 添加到缓存中
     */
    private static void addLogToList(String tag, String msg) {
        // Queued text is "tag: msg", for example tag NATIVE with "ready" becomes "NATIVE: ready",
        // stamped with the current time in milliseconds.
        ReactLogModule log = new ReactLogModule(mPackageName, mDevice, new StringBuffer(tag)
                .append(": ").append(msg).toString(), System.currentTimeMillis());
        // Same lock drainLogs takes, so no line is added between its copy and its clear.
        synchronized (logList) {
            logList.add(log);
        }
    }

}
