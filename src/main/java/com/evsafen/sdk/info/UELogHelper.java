/*
 * Buffers log records in memory, writes them to encrypted numbered files in a "uelogs" directory,
 * and uploads them on a Timer in gzip-compressed JSON batches. Records enter through enqueueLog,
 * usually after addNativeFields has added device fields and run the registered decorators. Once
 * more than MAX_BATCH_SIZE records are pending, flushToFile writes them to a new file, one
 * encrypted line each. sendLogs gives files priority: readNextOldFile loads one file at a time
 * into oldLogs, and that file is deleted after a successful upload; only when no file records
 * remain are in-memory records sent. A sending flag keeps one upload in flight, and each finished
 * upload reschedules the timer: sendInterval while file records remain, startDelay otherwise.
 */
package com.evsafen.sdk.info;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.crypto.CryptoHelper;
import com.evsafen.sdk.info.compress.GzipBodyEncoder;
import com.evsafen.sdk.tool.LogDogLogger;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UELogHelper extends UELogger {
    private static final String TAG = "UELogHelperJSImpl";
    private static final String LOG_URL = GlobalEnv.isProduct() ?
            "https://stat.shopfront.example/app/log/v2" : "http://stat.beta.storeapp.example/app/log/v2";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * If the directory holds more than this many files when listed, listLogFiles deletes all of
     * them instead of uploading them.
     */
    private static final int MAX_LOG_FILES = 5000;
    /**
     * A flush happens when the count exceeds this value, so the 31st pending record triggers a
     * write.
     */
    private static final int MAX_BATCH_SIZE = 30;

    private File logDirectory;
    private List<String> logFileNames;
    /**
     * Records not yet uploaded or written to a file; guarded by lock.
     */
    private List<JSONObject> pendingLogs;
    /**
     * Records of the single file loaded from disk, named by currentFileName. Null or empty means
     * there is no file backlog.
     */
    private List<JSONObject> oldLogs;
    /**
     * Last number used for a log file name; nextLogFile increments it before each use.
     */
    private long sequence;

    private Timer timer;
    private TimerTask sendTask;
    /**
     * True while an upload request is in flight.
     */
    private AtomicBoolean sending;
    private final Object lock;
    private Context context;
    private String currentFileName = "";
    private Handler handler;
    private static UELogHelper instance;

    /**
     * Set by UELogger.init: startDelay to its delay, and sendInterval to half of it.
     */
    static long startDelay;
    static long sendInterval;

    /**
     * Shared by all threads; formatTime is static synchronized because SimpleDateFormat is not
     * thread-safe.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Order matters here: lock and pendingLogs must exist before readNextOldFile runs. sequence
     * starts from the highest numeric file name, so with files "3" and "7" it starts at 8 and the
     * first new file is "9", never an existing one.
     */
    UELogHelper(Context context) {
        this.context = context;
        lock = new Object();
        pendingLogs = new ArrayList<>();
        logDirectory = ensureLogDirectory();
        logFileNames = listLogFiles(logDirectory);
        sequence = maxSequence(logFileNames) + 1;
        //读取一次旧文件
        readNextOldFile();
        sending = new AtomicBoolean();
    }


    /**
     * Re-reading the directory picks up files written by flushToFile since the last listing.
     */
    private void reloadLogFileNames() {
        logFileNames = listLogFiles(logDirectory);
    }


    /**
     * 读取旧文件直到读到一个不为空的文件，同时置 currentFileName 标志位来区分当前发送的是新文件还是旧文件。
     * 如果所有文件为空或者不存在，我们认为是没有旧文件存在的。
     */
    private void readNextOldFile() {
        if (logDirectory == null) {
            LogDogLogger.enqueueDog(TAG, "mLogDirectory is null");
            return;
        }
        // An empty list is refilled from disk once, so files written after startup also become old
        // files.
        if (logFileNames == null || logFileNames.size() == 0) {
            reloadLogFileNames();
            if (logFileNames == null || logFileNames.size() == 0) {//确认下是否真的没有旧文件
                return;
            }
        }
        synchronized (lock) {
            // Each examined name is removed from the list. The first file that yields records
            // becomes currentFileName and fills oldLogs; files yielding no records are deleted. If
            // every file is empty, oldLogs ends as an empty list, which counts as no backlog.
            Iterator<String> iterator = logFileNames.iterator();
            while (iterator.hasNext()) {
                String fileName = iterator.next();
                File oldFile = new File(logDirectory, fileName);
                oldLogs = readLogFile(oldFile);
                if (!oldLogs.isEmpty()) {
                    currentFileName = fileName;
                    iterator.remove();
                    Logger.debug(TAG, "readNextOldFile: fileName: " + currentFileName + " ListSize= " + logFileNames.size());
                    break;
                } else {
                    iterator.remove();
                    Logger.debug(TAG, "readNextOldFile: " + fileName + "is empty");
                    FileUtil.deleteFile(oldFile);
                }
            }
        }
    }

    //列出路径下的文件名，文件过多时全部删除
    private List<String> listLogFiles(File logDirectory) {
        if (logDirectory == null) {
            return null;
        }
        String[] filenames = logDirectory.list();
        // Above MAX_LOG_FILES, every file is deleted and null is returned, so sequence numbering
        // and the backlog start from nothing.
        if (filenames != null && filenames.length > MAX_LOG_FILES) {
            for (String filename : filenames) {
                File file = new File(logDirectory, filename);
                file.delete();
            }
        } else {
            Logger.debug(TAG, "getLogFiles: " + join(filenames));
            return toList(filenames);
        }
        return null;
    }

    /**
     * Double-checked creation that keeps only the application context, so the first caller's
     * Activity is not retained.
     */
    public static UELogHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (UELogHelper.class) {
                if (instance == null) {
                    instance = new UELogHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void logKeyValue(String key, String value) {
        try {
            // The key/value pair is serialized to a string and carried as rnx_msg, not as separate
            // top-level fields.
            JSONObject log = new JSONObject();
            log.put("native_key", key);
            log.put("native_value", value);
            enqueueLog(wrapRnxMsg(log.toString()));
        } catch (JSONException e) {
            Logger.error(TAG, "Error while save log", e);
        }
    }

    /**
     * On a JSONException, the object is returned as built so far, possibly without the native
     * fields.
     */
    private JSONObject wrapRnxMsg(String msg) {
        JSONObject x = new JSONObject();
        try {
            x.put("rnx_msg", msg);
            x = addNativeFields(x);
            return x;
        } catch (JSONException e) {
            return x;
        }
    }

    @Override
    public JSONObject addNativeFields(JSONObject log) {
        try {
            //写入nativeKV
            log.put("client_time", formatTime(System.currentTimeMillis()));
            //单调时间
            log.put("boot_time", SystemClock.elapsedRealtime());
            log.put("app_version", GlobalEnv.getVid());
            log.put("pid", GlobalEnv.getPid());
            log.put("coordinate_system", "BD09");
            //外层可以通过回调写入内容
            List<JsonDecorator> listeners = UELogger.config.listeners;
            synchronized (listeners) {
                for (JsonDecorator listener : listeners) {
                    listener.decorate(log);
                }
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "addNativeKVError:" + e);
        }
        Logger.debug(TAG, "add native后的log:" + log.toString());
        return log;
    }

    @Override
    public void saveLog(JSONObject log) {
        enqueueLog(addNativeFields(log));//写入nativeKV
    }

    @Override
    public void enqueueLog(JSONObject log) {
        // A null record is ignored. flushToFile runs while lock is held, so no record is added or
        // taken for sending during the write.
        if (log != null) {
            synchronized (lock) {
                pendingLogs.add(log);

                //缓存超过 MAX_BATCH_SIZE 条时写入临时文件
                if (pendingLogs.size() > MAX_BATCH_SIZE) {
                    flushToFile();
                }
            }
        }
    }

    /**
     * Writes to a fresh numbered file on each call. It iterates and clears pendingLogs without
     * locking; enqueueLog calls it while holding lock.
     */
    public void flushToFile() {
        File logFile = nextLogFile();
        if (logFile == null) {
            return;
        }
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.appendingSink(logFile));
            for (JSONObject object : pendingLogs) {
                String json = object.toString();
                // Line breaks are stripped so each record stays on one line, which readLogFile
                // relies on when it reads line by line.
                String temp = json.replaceAll("\r|\n", "");
                if (!TextUtils.isEmpty(temp)) {
                    // Each line is encrypted separately; a record whose encryption comes back
                    // empty is dropped.
                    String encrypted = CryptoHelper.getInstance(context).encrypt(temp);
                    if (!TextUtils.isEmpty(encrypted)) {
                        sink.writeUtf8(encrypted).writeUtf8("\n");
                        //追加写入，先存在缓冲区，关流时才保存到本地
                    }
                }
            }
            // Cleared only after every record is written. If a write throws, the records stay in
            // memory for the next flush or send.
            pendingLogs.clear();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            FileUtil.closeQuietly(sink);
        }
    }

    @Override
    public void logRaw(String msg) {//打印单条日志
        enqueueLog(wrapRnxMsg(msg));
    }

    @Override
    public void flush() {
        // Always throws; writing to disk happens in flushToFile, and uploading happens on the
        // timer.
        throw new RuntimeException("Unsupported operation!");
    }

    /**
     * A handler on the helper's own thread, so it works from threads without a Looper.
     */
    @Override
    public synchronized Handler getHandler() {
        // synchronized ensures only one HandlerThread is created per instance, started on the
        // first call.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("uelog_helper_thread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    @Override
    public String getHost() {
        return Uri.parse(LOG_URL).getHost();
    }

    /**
     * Runs on the Timer thread and picks the batch under lock: oldLogs whenever it is non-empty,
     * otherwise pendingLogs. The whole chosen list goes out in one request.
     */
    private void sendLogs() {
        JSONArray array = new JSONArray();
        final List<JSONObject> sentLogs = new ArrayList<>();
        boolean isOldFiles; //旧文件优先发送 来区分需要发送的是当前列表还是旧文件列表
        synchronized (lock) {
            if (isOldQueueEmpty() && pendingLogs.isEmpty()) {
                return;
            }
            isOldFiles = !isOldQueueEmpty();
            List<JSONObject> logs = isOldFiles ? oldLogs : pendingLogs;
            if (logs.size() == 0) {
                sending.set(false);
                return;
            }

            // A tick that arrives while an upload is in flight returns here without sending.
            if (!sending.compareAndSet(false, true)) {
                return;
            }

            // Copies references only, so sentLogs later identifies exactly these records inside
            // pendingLogs.
            for (JSONObject object : logs) {
                array.put(object);
                sentLogs.add(object);
            }
        }

        Logger.debug(TAG, "sendLogs: isOldFiles: " + isOldFiles + "ArraySize:" + array.length());

        JSONObject body = new JSONObject();
        try {
            body.put("data", array);
            RequestBody rb = RequestBody.create(MediaType.parse("application/json"),
                    body.toString());

            // Compresses the body to match the Content-Encoding header below.
            rb = GzipBodyEncoder.gzip(rb);

            Request request = new Request.Builder().url(LOG_URL)
                    .header("Content-Encoding", "gzip")
                    .header("Content-Type", "application/json")
                    .post(rb).build();
            // Copied into a final local so the callback knows which source this batch came from.
            final boolean fromOld = isOldFiles;
            HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    sending.set(false);
                    // Nothing is removed on failure, so the same records are sent again on a later
                    // tick.
                    rescheduleSend();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            //删除已发送的旧文件
                            if (fromOld) {
                                // Deletes only the loaded file. readNextOldFile then loads the
                                // next file with records or leaves oldLogs empty, which switches
                                // sendLogs back to pendingLogs.
                                deleteSentOldFile();
                                //读取列表中的下一个文件
                                readNextOldFile();
                            } else {
                                // Only the logs sent leave memory; logs enqueued since stay for
                                // the next send.
                                synchronized (lock) {
                                    pendingLogs.removeAll(sentLogs);
                                }
                                // Picks up any files flushToFile has written, so those records are
                                // sent before newer pending ones.
                                readNextOldFile();
                            }
                        }
                    } finally {
                        // Runs for non-success responses too; those leave the batch in place, and
                        // it is retried after the reschedule.
                        response.close();
                        sending.set(false);
                        rescheduleSend();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteSentOldFile() {
        synchronized (lock) {
            if (logDirectory != null && !TextUtils.isEmpty(currentFileName)) {
                File file = new File(logDirectory, currentFileName);
                FileUtil.deleteFile(file);
            }
            // Clearing oldLogs marks the file backlog as empty until readNextOldFile loads another
            // file.
            oldLogs.clear();
        }
    }

    /**
     * Decrypts each line and parses it as JSON, skipping lines that decrypt to empty or fail to
     * parse. An IOException, such as a missing file, ends reading and returns what was collected.
     */
    private List<JSONObject> readLogFile(File logFile) {
        BufferedSource source = null;
        List<JSONObject> logs = new ArrayList<>();
        try {
            synchronized (lock) {
                source = Okio.buffer(Okio.source(logFile));
                while (true) {
                    String line = source.readUtf8Line();
                    if (line != null) {
                        String temp = CryptoHelper.getInstance(context).decrypt(line);
                        try {
                            if (!TextUtils.isEmpty(temp)) {
                                JSONObject json = new JSONObject(temp);
                                logs.add(json);
                            }
                        } catch (JSONException e) {
                            Logger.error(TAG, e.getMessage(), e);
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            FileUtil.closeQuietly(source);
        }
        return logs;
    }

    private boolean isOldQueueEmpty() {
        synchronized (lock) {
            return (oldLogs == null || oldLogs.isEmpty());
        }
    }

    @Override
    public synchronized void start() {
        ensureTimer();
        // The first tick runs immediately. The period is startDelay when no file backlog is
        // loaded, and sendInterval otherwise.
        timer.schedule(sendTask, 0, isOldQueueEmpty() ? startDelay : sendInterval);
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so ensureTimer builds a new one. Here the
     * first run waits a full interval: with a delay of 60,000, that is 30,000 ms while file
     * records remain and 60,000 ms otherwise.
     */
    private synchronized void rescheduleSend() {
        if (sendTask != null) {
            sendTask.cancel();
            sendTask = null;
        }
        ensureTimer();
        long interval = isOldQueueEmpty() ? startDelay : sendInterval;
        timer.schedule(sendTask, interval, interval);
    }

    private void ensureTimer() {
        if (timer == null) {
            // The Timer is created once and reused; sendTask is rebuilt only when it is null.
            timer = new Timer();
        }
        if (sendTask == null) {
            sendTask = new TimerTask() {
                @Override
                public void run() {
                    sendLogs();
                }
            };
        }
    }

    @Override
    public synchronized void stop() {
        // Both are nulled because a cancelled Timer accepts no more tasks; a later start then
        // builds a fresh Timer and task.
        if (sendTask != null) {
            sendTask.cancel();
            sendTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * @return 接下来的临时log文件路径
     */
    private File nextLogFile() {
        // Not synchronized itself; flushToFile reaches it from enqueueLog while lock is held.
        sequence++;
        String fileName = Long.toString(sequence);
        return new File(logDirectory, fileName);
    }

    private File ensureLogDirectory() {
        // A plain file named uelogs is deleted to make room for the directory. Null is returned if
        // that delete or mkdir fails, and readNextOldFile and listLogFiles then do nothing.
        File outDir = context.getExternalFilesDir(null);
        File logDirectory = new File(outDir, "uelogs");
        if (logDirectory.isFile() && !logDirectory.delete()) {
            return null;
        }
        if (!logDirectory.exists() && !logDirectory.mkdir()) {
            return null;
        }
        return logDirectory;
    }

    private long maxSequence(List<String> logFileNames) {
        // Names that are not numbers are logged and skipped. With no numeric names the result is
        // 0, so the first new file is "2".
        long max = 0;
        if (logFileNames != null && logFileNames.size() != 0) {
            for (String name : logFileNames) {
                try {
                    long value = Long.parseLong(name);
                    if (max < value) {
                        max = value;
                    }
                } catch (NumberFormatException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        }
        return max;
    }

    private static synchronized String formatTime(long utcTime) {
        // Zero is shown as "-" rather than as the epoch.
        if (utcTime == 0) {
            return "-";
        }
        return DATE_FORMAT.format(new Date(utcTime));
    }

    private String join(String[] filenames) {//每个文件名后接一个逗号拼接
        // Every name gets a trailing comma; for example, ["4","5"] gives "4,5,".
        StringBuffer sb = new StringBuffer();
        for (String file : filenames) {
            sb.append(file);
            sb.append(",");
        }
        return sb.toString();
    }

    //数组转集合
    private List toList(String[] filenames) {
        // Returns a new mutable list, which readNextOldFile removes from while iterating.
        List<String> files = new ArrayList<>();
        for (String file : filenames) {
            files.add(file);
        }
        return files;
    }
}
