/*
 * Buffers log entries in one shared queue and drains them on a background thread. Each enqueue
 * method is gated by a LogSwitches flag and wraps tag and content in a LogEntry with a one-letter
 * type. dispatchEntry runs on the consumer thread that the private constructor starts and routes
 * each entry by type to UELogger or the local Logger. queueOpen and maxQueueSize form a throttle
 * that producers and the consumer share under queueLock. The send methods instead post tasks to
 * the main handler, with payloads from buildMailBody or buildCrashInfo.
 */
package com.evsafen.sdk.tool;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.utils.LogSwitches;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.NetworkTypeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

public class LogDogLogger {
    private static final String TAG = "LogDog";
    /**
     * Chosen once at class load between two hosts by GlobalEnv.isProduct; only the final path
     * segment differs among the four endpoints.
     */
    public static final String MAIL_URL = ((GlobalEnv.isProduct() ? "https://native.retail.example" : "http://appreleaseman.retail.example") + "/apprelease/shop/pos/app/logs/sendMail");
    public static final String SMS_URL = ((GlobalEnv.isProduct() ? "https://native.retail.example" : "http://appreleaseman.retail.example") + "/apprelease/shop/pos/app/logs/sendSMS");
    public static final String BTALK_P2P_URL = ((GlobalEnv.isProduct() ? "https://native.retail.example" : "http://appreleaseman.retail.example") + "/apprelease/shop/pos/app/logs/sendBTalkP2P");
    public static final String BTALK_GROUP_URL = ((GlobalEnv.isProduct() ? "https://native.retail.example" : "http://appreleaseman.retail.example") + "/apprelease/shop/pos/app/logs/sendBTalkGroup");
    /**
     * Main-thread handler that the send methods post their tasks to.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Eager singleton: creating it at class load starts the consumer thread at once.
     */
    private static LogDogLogger instance = new LogDogLogger();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    /**
     * A producer clears this when the queue reaches maxQueueSize, and the consumer sets it again
     * once the queue drains to 1000 or fewer. While it is false, every throttled enqueue call
     * drops its entry.
     */
    private static boolean queueOpen = true;
    /**
     * Guards queueOpen.
     */
    private static final Object queueLock = new Object();
    /**
     * Soft cap checked by the enqueue methods; the queue's own capacity is Integer.MAX_VALUE, so
     * put never waits for space.
     */
    private static int maxQueueSize = 20000;
    static String udidPrefix;
    /**
     * Shared buffer between the enqueue methods, which produce, and the consumer thread.
     */
    public LinkedBlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);
    /**
     * Scratch buffer that dispatchEntry reuses for the header line and clears at the start of each
     * entry.
     */
    StringBuilder builder;

    /**
     * Shape that buildMailBody serializes into the JSON body for sendBTalk.
     */
    static class MailPayload {
        public String separator;
        public String subject;
        public List<String> recipients = new ArrayList();

    }

    private LogDogLogger() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // take blocks until an entry arrives, and only an interrupt ends the loop and the
                // thread.
                while (true) {
                    try {
                        dispatchEntry(queue.take());
                        // Reopening is checked after each dispatched entry. Example: producers
                        // close the queue at 20000 entries, the consumer drains it, and the first
                        // check at 1000 or fewer reopens it and logs the size.
                        synchronized (queueLock) {
                            if (!queueOpen && getInstance().queue.size() <= 1000) {
                                queueOpen = true;
                                Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }.start();
        if (this.builder == null) {
            this.builder = new StringBuilder();
        }
        // Sets the production or beta prefix according to GlobalEnv.isProduct.
        udidPrefix = GlobalEnv.isProduct() ? "[线上环境]-udid=" : "[beta环境]-udid=";
    }

    public static LogDogLogger getInstance() {
        return instance;
    }

    /**
     * Queues a "u" entry, which dispatchEntry forwards to UELogger.logRaw when the entry's flags
     * match the current network. The content is echoed to the local Logger right away, whether or
     * not it gets queued.
     */
    public static void enqueueDog(String tag, String content) {
        Logger.info(tag, content);
        if (LogSwitches.dogEnabled) {
            synchronized (queueLock) {
                // Accepts the entry while the queue is open and below the cap. The first refusal
                // logs the size and closes the queue; later refusals drop entries silently until
                // the consumer reopens it.
                if (queueOpen && getInstance().queue.size() < maxQueueSize) {
                    try {
                        getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "u", tag, content));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queueOpen) {
                    Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                    queueOpen = false;
                }
            }
        }
    }

    /**
     * Like enqueueDog but with explicit network flags: bit 1 for Wi-Fi, bit 2 for Ethernet, bit 4
     * for any other network. Flags 5 therefore send on Wi-Fi and cellular but not on Ethernet.
     */
    public static void enqueueDogWithFlags(String tag, String content, int flags) {
        Logger.info(tag, content);
        if (LogSwitches.dogEnabled) {
            synchronized (queueLock) {
                if (queueOpen && getInstance().queue.size() < maxQueueSize) {
                    try {
                        getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "u", tag, content, flags));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queueOpen) {
                    Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                    queueOpen = false;
                }
            }
        }
    }

    /**
     * Queues a "j" entry. dispatchEntry parses its content as a JSON object and saves it under the
     * tag key.
     */
    public static void enqueueJson(String tag, String json) {
        Logger.info(tag, json);
        if (LogSwitches.jsonEnabled) {
            synchronized (queueLock) {
                if (queueOpen && getInstance().queue.size() < maxQueueSize) {
                    try {
                        getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "j", tag, json));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queueOpen) {
                    Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                    queueOpen = false;
                }
            }
        }
    }

    /**
     * JSON variant with explicit network flags, read by the same bit rules as enqueueDogWithFlags.
     */
    public static void enqueueJsonWithFlags(String tag, String json, int flags) {
        Logger.info(tag, json);
        if (LogSwitches.jsonEnabled) {
            synchronized (queueLock) {
                if (queueOpen && getInstance().queue.size() < maxQueueSize) {
                    try {
                        getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "j", tag, json, flags));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queueOpen) {
                    Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                    queueOpen = false;
                }
            }
        }
    }


    /**
     * The level methods (debug, verbose, info, warn, error) skip the local echo and only queue the
     * entry; the consumer later prints it through Logger under a header tag.
     */
    public static void enqueueDebug(String tag, String content) {
        if (LogSwitches.debugEnabled) {
            synchronized (queueLock) {
                if (queueOpen && getInstance().queue.size() < maxQueueSize) {
                    try {
                        getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "d", tag, content));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queueOpen) {
                    Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                    queueOpen = false;
                }
            }
        }
    }

    public static void enqueueVerbose(String tag, String content) {
        if (LogSwitches.verboseEnabled) {
            synchronized (queueLock) {
                if (queueOpen && getInstance().queue.size() < maxQueueSize) {
                    try {
                        getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "v", tag, content));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queueOpen) {
                    Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                    queueOpen = false;
                }
            }
        }
    }

    public static void enqueueInfo(String tag, String content) {
        if (LogSwitches.infoEnabled) {
            synchronized (queueLock) {
                if (queueOpen && getInstance().queue.size() < maxQueueSize) {
                    try {
                        getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "i", tag, content));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queueOpen) {
                    Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                    queueOpen = false;
                }
            }
        }
    }

    public static void enqueueWarn(String tag, String content) {
        if (LogSwitches.warnEnabled) {
            synchronized (queueLock) {
                if (queueOpen && getInstance().queue.size() < maxQueueSize) {
                    try {
                        getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "w", tag, content));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queueOpen) {
                    Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                    queueOpen = false;
                }
            }
        }
    }

    /**
     * Gated by errorEnabled, the same switch that enables the send methods below.
     */
    public static void enqueueError(String tag, String content) {
        if (LogSwitches.errorEnabled) {
            synchronized (queueLock) {
                if (queueOpen && getInstance().queue.size() < maxQueueSize) {
                    try {
                        getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "e", tag, content));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queueOpen) {
                    Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                    queueOpen = false;
                }
            }
        }
    }

    /**
     * Logs the subject locally, joins the recipients into one comma-separated string and posts a
     * SendMailTask. Example: {"a","b"} builds "a,b," and the trailing comma is cut to give "a,b";
     * an empty array gives an empty string.
     */
    public static void sendMail(String pkg, String subject, String[] recipients) {
        if (LogSwitches.errorEnabled) {
            Logger.error(pkg + " pkg:" + UELogger.config.context.getPackageName(), subject);
            StringBuilder toBuilder = new StringBuilder();
            for (String recipient : recipients) {
                toBuilder.append(recipient + ",");
            }
            if (toBuilder.length() > 0) {
                toBuilder = toBuilder.delete(toBuilder.length() - 1, toBuilder.length());
            }
            Logger.error(TAG, "m: " + toBuilder.toString());
            mainHandler.post(new SendMailTask(pkg, subject, toBuilder.toString()));
        }
    }

    /**
     * Same joining as sendMail, but with one fixed recipient and no local log line.
     */
    public static void sendErrorMail(String pkg, String subject) {
        if (LogSwitches.errorEnabled) {
            String[] recipients = {"errorlog@shop.example"};
            StringBuilder toBuilder = new StringBuilder();
            for (String recipient : recipients) {
                toBuilder.append(recipient + ",");
            }
            if (toBuilder.length() > 0) {
                toBuilder = toBuilder.delete(toBuilder.length() - 1, toBuilder.length());
            }
            mainHandler.post(new SendMailTask(pkg, subject, toBuilder.toString()));
        }
    }

    /**
     * Puts the tag and message into the map from buildCrashInfo and posts a SendSmsTask.
     */
    public static void sendAlarmSms(String pkg, String content) {
        if (LogSwitches.errorEnabled) {
            Logger.error(pkg + " pkg:" + UELogger.config.context.getPackageName(), content);
            mainHandler.post(new SendSmsTask(buildCrashInfo("LodDog报警: TAG: " + pkg + " msg: " + content)));
        }
    }

    public static void sendBTalk(String pkg, String message, boolean isGroup, String[] recipients) {
        if (LogSwitches.errorEnabled) {
            Logger.error(pkg + " pkg:" + UELogger.config.context.getPackageName(), message);
            // An empty recipient list is only logged as an error entry; the task is still posted.
            if (recipients.length <= 0) {
                enqueueError(pkg, "recever size is" + recipients.length);
            }
            mainHandler.post(new SendBTalkTask(isGroup, buildMailBody(message, recipients)));
        }
    }

    /**
     * Unlike the other enqueue methods, this one is gated by entryEnabled and ignores queueOpen
     * and maxQueueSize. It puts the caller's entry unchanged, so any type, including "s", reaches
     * dispatchEntry. The entry's content is also queued separately as an info entry.
     */
    public static void enqueueEntry(LogEntry entry) {
        enqueueInfo(TAG, entry.getContent());
        if (LogSwitches.entryEnabled) {
            try {
                getInstance().queue.put(entry);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serializes a MailPayload with the shared JSON mapper: recipients are copied in order, and
     * the subject gets udidPrefix and a space in front. Any failure is printed and an empty string
     * is returned.
     */
    public static String buildMailBody(String subject, String[] recipients) {
        MailPayload payload = new MailPayload();
        String content = "";
        try {
            for (String recipient : recipients) {
                payload.recipients.add(recipient);
            }
            payload.subject = udidPrefix + " " + subject;
            payload.separator = " ";
            content = JsonMapperHolder.getMapper().writeValueAsString(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Builds the fields for an SMS alarm: pid (with a fixed fallback when GlobalEnv has none),
     * udid, vid, the send time to the millisecond, and the content. If any step throws, the error
     * is logged and the map is returned with the fields set so far.
     */
    public static HashMap buildCrashInfo(String content) {
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("pid", GlobalEnv.getPid() == null ? "80026" : GlobalEnv.getPid());
            JSONObject logObject = new JSONObject();
            // Holds the listeners lock while iterating, so code that also synchronizes on this
            // list cannot change it mid-loop.
            synchronized (UELogger.config.listeners) {
                for (UELogger.JsonDecorator decorator : UELogger.config.listeners) {
                    decorator.decorate(logObject);
                }
            }
            // No decorator adds "udid"; the UDID is kept in GlobalEnv's environments.
            params.put("udid", "" + logObject.optString("udid", GlobalEnv.getEnvironment("UDID")));
            params.put("vid", GlobalEnv.getVid());
            params.put("sendTime", dateFormat.format(new Date(System.currentTimeMillis())) + "");
            params.put("content", content);
        } catch (Throwable e) {
            Logger.error(TAG, "Error while LogDog crash info", e);
        }
        return params;
    }

    /**
     * Handles one taken entry by its type; null entries and unknown types are ignored. For every
     * type except "s", the builder ends up holding a header of package name, entry time and tag.
     */
    public void dispatchEntry(LogEntry entry) {
        if (entry != null) {
            if (this.builder == null) {
                this.builder = new StringBuilder();
            }
            this.builder.setLength(0);
            switch (entry.getType()) {
                case "j":
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // If the content is not a JSON object, the error goes to logRaw and
                        // jsonObject stays empty, so an empty object can still be saved below.
                        JSONObject object = new JSONObject(entry.getContent());
                        jsonObject.put(entry.getTag(), object);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UELogger.getInstance().logRaw("LogDog json解析异常" + e.getMessage());
                    }
                    // Flag bits: 1 = Wi-Fi, 2 = Ethernet, 4 = any other network
                    switch (NetworkTypeUtils.getNetworkType(UELogger.config.context).toUpperCase()) {
                        // Example: flags 3 save on Wi-Fi (3 & 1 = 1) and on Ethernet (3 & 2 = 2)
                        // but not on other networks (3 & 4 = 0).
                        case "WIFI":
                            if ((entry.getFlags() & 1) > 0 && jsonObject != null) {
                                UELogger.getInstance().saveLog(jsonObject);
                                break;
                            }
                            break;
                        case "ETHERNET":
                            if ((entry.getFlags() & 2) > 0 && jsonObject != null) {
                                UELogger.getInstance().saveLog(jsonObject);
                                break;
                            }
                            break;
                        default:
                            if ((entry.getFlags() & 4) > 0 && jsonObject != null) {
                                UELogger.getInstance().saveLog(jsonObject);
                                break;
                            }
                            break;
                    }
                    this.builder.append("pkg: ").append(UELogger.config.context.getPackageName()).append(" dogTime: ").append(entry.getTime()).append(" \\ ").append(entry.getTag());
                    break;
                case "u":
                    // Uses the same flag test as the "j" branch. Entries from enqueueJsonObject
                    // carry jsonData and go to enqueueLog; all others are written through logRaw
                    // as "tag: content".
                    switch (NetworkTypeUtils.getNetworkType(UELogger.config.context).toUpperCase()) {
                        case "WIFI":
                            if ((entry.getFlags() & 1) > 0) {
                                if (entry.jsonData == null) {
                                    UELogger.getInstance().logRaw(entry.getTag() + ": " + entry.getContent());
                                    break;
                                } else {
                                    UELogger.getInstance().enqueueLog(entry.jsonData);
                                    break;
                                }
                            }
                            break;
                        case "ETHERNET":
                            if ((entry.getFlags() & 2) > 0) {
                                if (entry.jsonData == null) {
                                    UELogger.getInstance().logRaw(entry.getTag() + ": " + entry.getContent());
                                    break;
                                } else {
                                    UELogger.getInstance().enqueueLog(entry.jsonData);
                                    break;
                                }
                            }
                            break;
                        default:
                            if ((entry.getFlags() & 4) > 0) {
                                if (entry.jsonData == null) {
                                    UELogger.getInstance().logRaw(entry.getTag() + ": " + entry.getContent());
                                    break;
                                } else {
                                    UELogger.getInstance().enqueueLog(entry.jsonData);
                                    break;
                                }
                            }
                            break;
                    }
                    this.builder.append("pkg: ").append(UELogger.config.context.getPackageName()).append(" dogTime: ").append(entry.getTime()).append(" \\ ").append(entry.getTag());
                    break;
                // Level entries print through Logger with the header as tag, so the time shown is
                // when the entry was queued, not when it is printed.
                case "d":
                    this.builder.append("pkg: ").append(UELogger.config.context.getPackageName()).append(" dogTime: ").append(entry.getTime()).append(" \\ ").append(entry.getTag());
                    Logger.debug(this.builder.toString(), entry.getContent());
                    break;
                case "v":
                    this.builder.append("pkg: ").append(UELogger.config.context.getPackageName()).append(" dogTime: ").append(entry.getTime()).append(" \\ ").append(entry.getTag());
                    Logger.verbose(this.builder.toString() + entry.getTag(), entry.getContent());
                    break;
                case "i":
                    this.builder.append("pkg: ").append(UELogger.config.context.getPackageName()).append(" dogTime: ").append(entry.getTime()).append(" \\ ").append(entry.getTag());
                    Logger.info(this.builder.toString(), entry.getContent());
                    break;
                case "w":
                    this.builder.append("pkg: ").append(UELogger.config.context.getPackageName()).append(" dogTime: ").append(entry.getTime()).append(" \\ ").append(entry.getTag());
                    Logger.warn(this.builder.toString(), entry.getContent());
                    break;
                case "e":
                    this.builder.append("pkg: ").append(UELogger.config.context.getPackageName()).append(" dogTime: ").append(entry.getTime()).append(" \\ ").append(entry.getTag());
                    Logger.error(this.builder.toString(), entry.getContent());
                    break;
                // Entries of type "s" run their own process() instead of being logged.
                case "s":
                    entry.process();
                    break;
            }
        }
    }

    /**
     * Reads a whole file as UTF-8. A null file, an empty file, a missing file or any read error
     * all give an empty string, and closeQuietly runs in finally on every path.
     */
    public static String readFileText(File file) {
        if (file == null) {
            return "";
        }
        BufferedSource bufferedSource = null;
        try {
            bufferedSource = Okio.buffer(Okio.source(file));
            String text = bufferedSource.readUtf8();
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
            return "";
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found", e);
            return "";
        } catch (IOException e) {
            Logger.error(TAG, "exception", e);
            return "";
        } finally {
            FileUtil.closeQuietly(bufferedSource);
        }
    }

    /**
     * Queues a "u" entry that carries obj itself in jsonData, with null tag and content, under the
     * same dogEnabled switch and throttle as enqueueDog. A null obj is logged locally as an empty
     * string but still queued; the consumer then writes it through logRaw as "null: null".
     */
    public static void enqueueJsonObject(JSONObject obj) {
        String data;
        if (obj == null) {
            data = "";
        } else {
            data = obj.toString();
        }
        Logger.info("data", data);
        if (LogSwitches.dogEnabled) {
            synchronized (queueLock) {
                if (queueOpen && getInstance().queue.size() < maxQueueSize) {
                    try {
                        LogEntry entry = new LogEntry(System.currentTimeMillis(), "u", null, null);
                        entry.jsonData = obj;
                        getInstance().queue.put(entry);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (queueOpen) {
                    Logger.error(TAG, "Current queue size is " + getInstance().queue.size());
                    queueOpen = false;
                }
            }
        }
    }
}
