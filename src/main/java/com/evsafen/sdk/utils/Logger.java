package com.evsafen.sdk.utils;

import com.evsafen.sdk.info.UELogger;

import org.json.JSONObject;

/**
 * Static log facade. Local levels (debug, verbose, info, warn, error and their short names) print
 * through the current LogPrinter; record, persist, write, f, logEvent, report and logJson also send
 * the entry to the UE log through the printer's report methods. Before UELogger.init has run, those
 * print locally only.
 */
public class Logger {

    public static final String DEFAULT_TAG = DefaultLogPrinter.DEFAULT_TAG;

    private static volatile LogPrinter printer = new DefaultLogPrinter();

    /**
     * Replaces the printer, e.g. with LogSwitches for the "Shop" log strategy.
     */
    public static void setLogStrategy(LogPrinter logPrinter) {
        if (logPrinter != null) {
            printer = logPrinter;
        }
    }

    public static void debug(String tag, String msg) {
        printer.debug(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        printer.verbose(tag, msg);
    }

    /**
     * Traces go out at verbose level.
     */
    public static void trace(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void info(String tag, String msg) {
        printer.info(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        printer.info(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        info(tag, msg, tr);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void log(String tag, String msg, Throwable tr) {
        info(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        printer.warn(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        printer.warn(tag, msg, tr);
    }

    /**
     * Untagged warning, printed under DEFAULT_TAG.
     */
    public static void w(String msg) {
        warn(DEFAULT_TAG, msg);
    }

    public static void error(String tag, String msg) {
        printer.error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        printer.error(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }

    /**
     * Prints locally and sends {tag: msg} to the UE log.
     */
    public static void report(String tag, String msg) {
        if (UELogger.config == null) {
            info(tag, msg);
            return;
        }
        printer.report(tag, msg);
    }

    public static void report(JSONObject json) {
        if (UELogger.config == null) {
            info("rnx_msg", String.valueOf(json));
            return;
        }
        printer.report(json);
    }

    public static void report(String msg) {
        if (UELogger.config == null) {
            info("rnx_msg", msg);
            return;
        }
        printer.report(msg);
    }

    /**
     * A record kept in the UE log store, e.g. a state change worth keeping for later analysis.
     */
    public static void record(String tag, String msg) {
        report(tag, msg);
    }

    public static void persist(String tag, String msg) {
        report(tag, msg);
    }

    public static void write(String tag, String msg) {
        report(tag, msg);
    }

    public static void f(String tag, String msg) {
        report(tag, msg);
    }

    public static void logEvent(String tag, String event) {
        report(tag, event);
    }

    /**
     * Untagged message sent as a raw line to the UE log.
     */
    public static void print(String msg) {
        report(msg);
    }

    public static void logJson(JSONObject json) {
        report(json);
    }

    /**
     * Where log calls end up. DefaultLogPrinter is the default.
     */
    public interface LogPrinter {
        void debug(String tag, String content);

        void debug(String tag, String content, Throwable tr);

        void verbose(String tag, String content);

        void verbose(String tag, String content, Throwable tr);

        void info(String tag, String content);

        void info(String tag, String content, Throwable tr);

        void warn(String tag, String content);

        void warn(String tag, String content, Throwable tr);

        void error(String tag, String content);

        void error(String tag, String content, Throwable tr);

        void println(int priority, String tag, String msg);

        void report(String tag, String module);

        void report(String tag, String module, Throwable throwable);

        void report(JSONObject jsonObject);

        void report(String message);
    }
}
