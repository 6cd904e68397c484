/*
 * Captures crashes as local files and uploads them later. Installed as the default
 * uncaught-exception handler, it gathers device, build and crash details into a string map and
 * lets registered listeners see and extend that map. It then writes the map as JSON to a
 * millisecond-named file in the private crashLog directory and passes the crash on to the handler
 * it replaced. A handleCrashInfo bus event starts an upload: native dump files in the same
 * directory go up gzip-compressed as a multipart form, and the JSON files go up joined into one
 * array, with a failed JSON send retried over the bus after three seconds. If the JSON file cannot
 * be written, both throwables are appended to lost_crash.txt, which recoverLostCrash later splits
 * into blocks and reports as counters.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.CrashMessages;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.info.GidHelper;
import com.evsafen.sdk.info.MonitorUtils;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.DeviceIdProvider;
import com.evsafen.sdk.utils.DeviceInfoUtil;
import com.evsafen.sdk.utils.DiskSpaceUtil;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.InitMonitor;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.NetworkTypeUtils;
import com.evsafen.sdk.utils.ReflectJsonUtil;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single eagerly created instance, reached through getInstance, serves as the JVM-wide default
 * handler once install has run.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * listPendingCrashFiles counts every directory entry against this limit, JSON files included,
     * before it checks the name, so only dumps among the first five listed entries are picked up.
     */
    private static final int MAX_CRASH_FILES = 5;
    public static final String REPORT_PATH = "report";
    public static final String NATIVE_REPORT_PATH = "reportNative";
    public static final String LOG_TAG = "EvsafenUncaughtExceptionHandler";
    public static final String START_MARKER = ">>>START<<<";

    private static CrashReporter INSTANCE = new CrashReporter();

    public static final String CRASH_DIR = "crashLog";
    /**
     * Held while saving, collecting, deleting after a successful send, and in deleteCrashFiles, so
     * a collect never reads a file that is still being written or removed. Native dump uploads and
     * their deletes do not take it.
     */
    public static final Object LOCK = new Object();

    /**
     * Captured in install before this object replaces it; uncaughtException always forwards to it
     * last when it is not null.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * The addListener path synchronizes on this list, but handleCrash and uploadNativeCrashes
     * iterate it without that lock.
     */
    public final List<CrashListener> listeners = new ArrayList<>();

    /**
     * Fixed once at class load from GlobalEnv.isProduct(); REPORT_PATH or NATIVE_REPORT_PATH is
     * appended per request.
     */
    public static final String BASE_URL;
    /**
     * Disposed together with retrySubscription after a successful send or when there is nothing
     * left to send, which ends the send-and-retry chain.
     */
    private Disposable crashSubscription;
    private Disposable retrySubscription;
    /**
     * The JSON crash files read by the last collectCrashFiles, the ones a successful send deletes.
     */
    private List<File> collectedFiles = new ArrayList<>();

    static {
        BASE_URL =
                GlobalEnv.isProduct() ? "https://ms.crashhost.example/app/crash/" : "http://ms.crashhost-test.example/app/crash/";
    }

    /**
     * getFilesDir is called on AppContextHolder's context during class initialization, so that
     * context must already be set when this class is first used.
     */
    public static final File LOST_CRASH_FILE = new File(AppContextHolder.getContext().getFilesDir(), "lost_crash.txt");
    /**
     * Matches native dump names only: fourteen digits, a double hyphen, five hyphen-joined
     * lowercase alphanumeric groups of 8, 4, 4, 8 and 8 characters, then ".dmp". The names written
     * by saveCrashFile are plain digits and never match, so the two kinds of file are told apart
     * by this pattern alone.
     */
    public static final String DUMP_FILE_PATTERN =
            "^\\d{14}--[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{8}-[a-z0-9]{8}\\.dmp";

    /**
     * The map passed in is the one later saved or sent, so entries a listener adds or replaces are
     * included. For native uploads, both thread and throwable are null.
     */
    public interface CrashListener {
        void onCrash(Thread thread, Throwable throwable, Map<String, String> crashInfo);
    }

    private CrashReporter() {

    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    /**
     * With initNative, the native handler is given the same private crashLog directory that
     * listPendingCrashFiles scans. Bus subscriptions are made here, but no upload starts until a
     * handleCrashInfo event is posted.
     */
    public void install(boolean initNative) {
        if (initNative) {
            new CrashHandler().initBreakPad(AppContextHolder.getContext().getDir(CRASH_DIR, Context.MODE_PRIVATE).getAbsolutePath());
        }

        // Read before replacing it, so the earlier handler still sees every crash after this one
        // has saved it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        subscribeEvents();
    }

    /**
     * Three subscriptions chain the upload. handleCrashInfo starts a send. sendCrashLogFailed is
     * delayed by 3 seconds and then reposts handleCrashInfo. Once crashSubscription is
     * disposed, a later handleCrashInfo is answered with crashLogAlreadySent. Every bus event must
     * be a BusEvent, or the casts below throw.
     */
    protected void subscribeEvents() {
        crashSubscription = RxBus.getInstance().observeEvents().filter(new Predicate<Object>() {
            @Override
            public boolean test(@io.reactivex.annotations.NonNull Object o) throws Exception {
                BusEvent event = (BusEvent)o;
                return (event.code == CrashMessages.handleCrashInfo);
            }
        }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                sendCrashReports();
            }
        });

        // Example: a failure at time t reposts handleCrashInfo at t+3s, which runs
        // sendCrashReports again. This repeats until a send succeeds or nothing is left to
        // collect, and both end it by disposal.
        retrySubscription = RxBus.getInstance().observeEvents().filter(new Predicate<Object>() {
            @Override
            public boolean test(@io.reactivex.annotations.NonNull Object o) throws Exception {
                BusEvent event = (BusEvent)o;
                return (event.code == CrashMessages.sendCrashLogFailed);
            }
        }).delay(3L, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                RxBus.getInstance().post(new BusEvent(CrashMessages.handleCrashInfo));
            }
        });

        // This third subscription is never disposed, so after the chain has ended, every later
        // handleCrashInfo still gets a crashLogAlreadySent reply.
        RxBus.getInstance().observeEvents().filter(new Predicate<Object>() {
            @Override
            public boolean test(@io.reactivex.annotations.NonNull Object o) throws Exception {
                BusEvent event = (BusEvent)o;
                return (event.code == CrashMessages.handleCrashInfo);
            }
        }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (crashSubscription.isDisposed()) {
                    RxBus.getInstance().post(new BusEvent(CrashMessages.crashLogAlreadySent));
                }
            }
        });
    }

    /**
     * Whatever happens in saving, the finally block still passes the crash on. If handleCrash
     * itself throws, both the crash and the new error go to the lost-crash file, tagged position1.
     */
    @Override public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            handleCrash(thread, throwable);
        } catch (Throwable e) {
            Logger.e(LOG_TAG, "Error while save log", e);
            saveLostCrash(throwable, e, "position1");
        } finally {
            try {
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            } catch (Throwable e) {
                Logger.e(LOG_TAG, "Error invoke parent ExceptionHandler", e);
            }
        }
    }

    /**
     * Listeners run before the save, so their changes to crashInfo reach the file. A throwing
     * listener skips the listeners after it but not the save.
     */
    private void handleCrash(Thread thread, Throwable throwable) {
        Application application = AppContextHolder.getApplication();
        Map<String, String> crashInfo = buildCrashInfo(throwable, application);
        try {
            for (CrashListener listener : listeners) {
                listener.onCrash(thread, throwable, crashInfo);
            }
        } catch (Throwable e) {
            Logger.e(LOG_TAG, "Error while handle exception listener", e);
        }

        try {
            saveCrashFile(crashInfo, throwable, application);
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "Error while save crash file", t);
        }
    }

    @NonNull
    private Map<String, String> buildCrashInfo(@Nullable Throwable throwable, Application application) {
        Map<String, String> crashMap = new HashMap<>();
        try {
            crashMap.put("pid", GlobalEnv.getPid());
            crashMap.put("platform", "android");
            crashMap.put("deviceId", "" + DeviceIdProvider.getDeviceId());
            crashMap.put("osVersion", "" + Build.VERSION.RELEASE);
            crashMap.put("vid", GlobalEnv.getVid());
            crashMap.put("gid", GidHelper.getInstance(application).getGid());
            crashMap.put("isRooted", "" + DeviceInfoUtil.isRooted());
            crashMap.put("mobileBrand", Build.BRAND);
            crashMap.put("mobileModel", Build.MODEL);
            crashMap.put("deviceInfoJsonDetails", getDeviceInfoJson());
            crashMap.put("buildType", getBuildType());

            // Environment entries are added after the fixed keys, so one named "platform" replaces
            // "android". The crash and placeholder keys put below in turn override any environment
            // entry of the same name. Entries with an empty key or value are skipped.
            Map<String, String> environments = GlobalEnv.getEnvironments();
            if (environments != null && environments.size() > 0) {
                for (Map.Entry<String, String> entry : environments.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        crashMap.put(key, value);
                    }
                }
            }

            if (throwable != null) {
                // A throwable without a message gives the string "null" here, not an empty value.
                crashMap.put("crashMsg", "" + throwable.getMessage());
                crashMap.put("crashStack", "" + ThrowableFormatter.format(throwable));
            } else {
                crashMap.put("crashMsg", "");
                crashMap.put("crashStack", "");
            }

            // These four keys always end up as the placeholder UNKNOWN.
            crashMap.put("applicationId", "UNKNOWN");
            crashMap.put("appVersionName", "UNKNOWN");
            crashMap.put("appVersionCode", "UNKNOWN");
            crashMap.put("buildNumber", "UNKNOWN");
        } catch (Throwable e) {
            Logger.e(LOG_TAG, "Error while save crash info", e);
        }
        return crashMap;
    }

    /**
     * The file is named by the current milliseconds and written under LOCK. Jackson's
     * JsonProcessingException is an IOException, so a serialization failure also falls into the
     * catch and is copied to the lost-crash file as position2.
     */
    private void saveCrashFile(Map<String, String> crashMap, Throwable throwable, Context context) {
        Logger.e(LOG_TAG,
                "save crash info: \n" + ReflectJsonUtil.toJson(HashMap.class, crashMap));
        synchronized (LOCK) {
            File dir = context.getDir(CRASH_DIR, Context.MODE_PRIVATE);
            File file = new File(dir, "" + System.currentTimeMillis());
            FileWriter writer = null;
            try {
                writer = new FileWriter(file, true);
                writer.write(JsonMapperHolder.getMapper().writeValueAsString(crashMap));

                Logger.e(LOG_TAG, "Save crash file : " + file.getName());
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Error while saving crash file", e);
                saveLostCrash(throwable, e, "position2");
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Native dumps are queued for upload first, with no result awaited, and then all pending JSON
     * files are sent as one array. With nothing to send, the chain is disposed and noCrashInfo is
     * posted.
     */
    private void sendCrashReports() {
        InitMonitor.getInstance().startStep(InitMonitor.Step.SEND_CRASH);
        getInstance().uploadNativeCrashes(BASE_URL + NATIVE_REPORT_PATH);
        final Application application = AppContextHolder.getApplication();
        Pair<String, Integer> collectedCrashInfo = collectCrashFiles(application);
        if (collectedCrashInfo == null) {
            crashSubscription.dispose();
            retrySubscription.dispose();
            RxBus.getInstance().post(new BusEvent(CrashMessages.noCrashInfo));
            InitMonitor.getInstance().endStep(InitMonitor.Step.SEND_CRASH);
            return;
        }
        final String crashData = collectedCrashInfo.first;
        final int crashFileCount = collectedCrashInfo.second;
        // A local copy is taken because each collectCrashFiles call assigns a new list to the
        // field, so a retry that starts before this response arrives cannot change which files
        // this response deletes.
        final List<File> sentFiles = collectedFiles;

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), crashData);
        final Request request = new Request.Builder().post(body).url(BASE_URL + REPORT_PATH).build();
        HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {

            // A network failure posts sendCrashLogFailed, which retrySubscription turns into a new
            // attempt three seconds later.
            @Override public void onFailure(Call call, IOException e) {
                RxBus.getInstance().post(new BusEvent(CrashMessages.sendCrashLogFailed,e.getMessage()));
                InitMonitor.getInstance().endStep(InitMonitor.Step.SEND_CRASH);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Only the files sent are deleted, and only after a successful response, so a
                    // failed attempt leaves them for the next retry, and files left out by the size
                    // limit, crashes saved meanwhile and native dumps wait for a later send.
                    synchronized (LOCK) {
                        for (File file : sentFiles) {
                            file.delete();
                        }
                    }
                    // After disposal, no further sends or retries run, and the third subscription
                    // answers later handleCrashInfo events with crashLogAlreadySent.
                    crashSubscription.dispose();
                    retrySubscription.dispose();
                    InitMonitor.getInstance().endStep(InitMonitor.Step.SEND_CRASH);
                    RxBus.getInstance().post(new BusEvent(CrashMessages.sendCrashLogSuccess, crashData));
                } else {
                    Logger.e(LOG_TAG, "onResponse: " + response.code() + "crashData" + crashData);
                    RxBus.getInstance().post(new BusEvent(CrashMessages.sendCrashLogFailed,
                            "onResponse: " + response.code() + "crashData" + crashData));
                    InitMonitor.getInstance().endStep(InitMonitor.Step.SEND_CRASH);
                }
            }
        });

        // Posted as soon as the request is queued, before any response, and only when exactly one
        // file was read.
        if (crashFileCount == 1) {
            RxBus.getInstance().post(new BusEvent(CrashMessages.onlyOneCrashLog, crashData));
            InitMonitor.getInstance().endStep(InitMonitor.Step.SEND_CRASH);
        }
    }

    /**
     * Returns a JSON array text such as "[{...}, {...}]" with the number of files read, or null
     * when the directory is empty or unreadable or no file gave any content. It also records the
     * read files in collectedFiles.
     */
    public Pair<String, Integer> collectCrashFiles(Context context) {
        String crashFileName;
        synchronized (LOCK) {
            File dir = context.getDir(CRASH_DIR, Context.MODE_PRIVATE);
            if (!dir.isDirectory() || dir.listFiles() == null || dir.listFiles().length == 0) {
                return null;
            }

            Pattern pattern = Pattern.compile(DUMP_FILE_PATTERN);

            StringBuilder sb = new StringBuilder("[");
            int crashFileCount = 0;
            collectedFiles = new ArrayList<>();
            // Listed once, so deleting an empty file does not shift the entries still to visit.
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // An empty entry holds no report and would leave a blank element in the array, so
                // it is deleted rather than read.
                if (file.length() == 0) {
                    file.delete();
                    continue;
                }

                if (!file.isFile()) {
                    continue;
                }

                crashFileName = file.getName();
                if (pattern.matcher(crashFileName).matches()) {
                    continue;
                }

                // The limit is checked before reading, so the last file read can push well past
                // it. For example, at 99,990 characters a 50,000-character file is still appended,
                // and the next pass stops the loop.
                if (sb.length() > 100 * 1000) {
                    break;
                }

                BufferedSource source = null;
                try {
                    source = Okio.buffer(Okio.source(file));
                    String crashData = source.readString(Charset.forName("UTF-8"));
                    if (crashFileCount != 0) {
                        sb.append(", ");
                    }
                    sb.append(crashData);
                    crashFileCount++;
                    collectedFiles.add(file);
                } catch (IOException e) {
                    Logger.e("Crash", "Error while getting crash file", e);
                } finally {
                    if (source != null) {
                        try {
                            source.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // A length of 1 means only the opening bracket was written, so no file contributed
            // data.
            if (sb.length() == 1) {
                return null;
            }
            sb.append(']');

            return new Pair<>(sb.toString(), crashFileCount);
        }
    }

    /**
     * Crash info is built with no throwable, so crashMsg and crashStack are empty. The listener
     * loop runs outside the try, so an exception from a listener leaves this method. Each dump
     * becomes a "files" part beside one "params" JSON part, and the whole multipart body is
     * gzip-compressed by the interceptor added to a copy of the shared client.
     */
    public void uploadNativeCrashes(final String url) {
        List<File> listFileNative = listPendingCrashFiles();
        if (listFileNative != null && listFileNative.size() > 0) {
            Map<String, String> crashInfo = buildCrashInfo(null, AppContextHolder.getApplication());
            for (CrashListener listener : listeners) {
                listener.onCrash(null, null, crashInfo);
            }
            try {
                String param = JsonMapperHolder.getMapper().writeValueAsString(crashInfo);

                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (File file : listFileNative) {
                    builder.addFormDataPart("files", file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file));
                }
                builder.addFormDataPart("params", param);

                Request request = new Request.Builder().post(builder.build()).url(url).build();
                OkHttpClient okHttpClient =
                        HttpClientHolder.getClient().newBuilder().addInterceptor(new GzipRequestInterceptor()).build();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override public void onFailure(Call call, IOException e) {
                        Logger.e("JNITag", "request fail!", e);
                    }

                    // Dumps are deleted only after a success status. On failure or a bad status
                    // they stay for the next sendCrashReports call, because this path posts no
                    // retry event.
                    @Override public void onResponse(Call call, Response response) throws IOException {
                        Logger.i("JNITag", "success!");
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }

                        for (File file : listFileNative) {
                            if (file.delete()) {
                                Logger.i("JNITag", "File:" + file.getAbsolutePath() + ", delete success!");
                            } else {
                                Logger.i("JNITag", "File:" + file.getAbsolutePath() + ", delete fail!");
                            }
                        }
                        response.close();
                    }
                });
            } catch (Exception e) {
                Logger.i("native_crash", "parse param error", e);
            }
        }
    }

    /**
     * Returns null when no application is available. Example: a listing of three JSON files
     * followed by four dumps yields only the first two dumps, because the counter also counts the
     * JSON files.
     */
    private List<File> listPendingCrashFiles() {
        Application application = AppContextHolder.getApplication();
        if (application == null) {
            return null;
        }
        List<File> retList = new ArrayList<>();
        int count = 0;
        Pattern pattern = Pattern.compile(DUMP_FILE_PATTERN);

        File[] listFile = application.getDir(CRASH_DIR, Context.MODE_PRIVATE).listFiles();
        for (File file : listFile) {
            if (++count > MAX_CRASH_FILES) {
                break;
            }

            if (pattern.matcher(file.getName()).matches()) {
                retList.add(file);
            }
        }
        return retList;
    }

    /**
     * Deletes every entry in the crash directory, dumps included, and stops at the first failed
     * delete, returning false and leaving the later entries in place.
     */
    public boolean deleteCrashFiles(Context context) {
        synchronized (LOCK) {
            boolean success = true;
            File[] listFiles = context.getDir(CRASH_DIR, Context.MODE_PRIVATE).listFiles();
            for (File file : listFiles) {
                if (!file.delete()) {
                    success = false;
                    break;
                }
            }
            return success;
        }
    }

    public String getBuildType() {
        // Product takes precedence over beta, and anything else counts as "dev".
        return GlobalEnv.isProduct() ? "prod" : (GlobalEnv.isBeta() ? "beta" : "dev");
    }

    private String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter pWriter = new PrintWriter(writer);
        throwable.printStackTrace(pWriter);
        writer.flush();
        return writer.toString();
    }

    /**
     * Adding takes the list's own monitor.
     */
    public void addListener(CrashListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * The network and RAM entries are added only when an application is available, while WifiName
     * is always present, with null turned into "null". A serialization failure returns an empty
     * string instead of throwing.
     */
    public String getDeviceInfoJson() {
        Map<String, Object> map = new HashMap<>();
        map.put("freeInternalDiskSpace", DiskSpaceUtil.getFreeInternalSpace());
        map.put("freeExternalDiskSpace", DiskSpaceUtil.getFreeExternalSpace());
        map.put("build", ReflectJsonUtil.toJson(Build.class, null));
        map.put("buildVersionCode", ReflectJsonUtil.toJson(Build.VERSION.class, null));
        map.put("WifiName", "" + NetworkTypeUtils.getSsid(AppContextHolder.getApplication()));
        Application application = AppContextHolder.getApplication();
        if (application != null) {
            map.put("networkType", NetworkTypeUtils.getNetworkType(application));
            map.put("appRam", DeviceInfoUtil.getAppRam(application) + " kb");
            Pair<?, ?> deviceRam = DeviceInfoUtil.getDeviceRam(application);
            if (deviceRam != null) {
                map.put("deviceRam", String.format(Locale.CHINA, "%.0fMB(%.0fMB)", deviceRam.first, deviceRam.second));
            }
        }

        String value = "";
        try {
            value = JsonMapperHolder.getMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            // ignore
        }
        return value;
    }

    // Appends both throwables to the local lost-crash file when the normal crash file could not be written
    private void saveLostCrash(Throwable oldThrowable, Throwable newThrowable, String position) {
        BufferedWriter writer = null;
        try {
            File dir = LOST_CRASH_FILE.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!LOST_CRASH_FILE.exists()) {
                LOST_CRASH_FILE.createNewFile();
            }

            // createNewFile can fail without leaving a file, so the file's existence is checked
            // again before writing to it.
            if (!LOST_CRASH_FILE.exists()) {
                Logger.e(LOG_TAG, "only local: lost file " + position + " can NOT create on disk");
                return;
            }

            writer = new BufferedWriter(new FileWriter(LOST_CRASH_FILE, true));
            writer.write(START_MARKER);
            writer.newLine();
            writer.write(position);
            writer.newLine();
            // currentThreadTimeMillis counts CPU time spent in this thread, not wall-clock time.
            writer.write("" + SystemClock.currentThreadTimeMillis());
            writer.newLine();
            writer.write(ThrowableFormatter.format(oldThrowable));
            writer.newLine();

            writer.write("----NEW EXCEPTION----");
            writer.newLine();
            writer.write(ThrowableFormatter.format(newThrowable));
            writer.newLine();

            writer.flush();
        } catch (Throwable e) {
            Logger.e(LOG_TAG, "only local:" + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.e(LOG_TAG, "only local:" + e);
                }
            }
        }
    }

    /**
     * Each marker line and the end of the file close off the lines gathered so far as one report.
     * Example: "M, a, b, M, c" reports "a\nb\n" at the second M and "c\n" at the end, while the
     * first M reports nothing because the builder is still empty. The file is deleted once the
     * reader closes, even if a report threw partway through.
     */
    public void recoverLostCrash() {
        if (LOST_CRASH_FILE.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(LOST_CRASH_FILE));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                do {
                    line = reader.readLine();
                    if (!START_MARKER.equals(line) && line != null) {
                        stringBuilder.append(line).append("\n");
                    } else if (stringBuilder.length() != 0) {
                        reportLostCrash(stringBuilder.toString());

                        stringBuilder = new StringBuilder();
                    }
                } while (line != null);
            } catch (Throwable e) {
                Logger.e(LOG_TAG, "only local:" + e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                        LOST_CRASH_FILE.delete();
                    } catch (IOException io) {
                        Logger.e(LOG_TAG, "only local:" + io);
                    }
                }
            }
        }
    }

    /**
     * Each block goes out as one lost_crash counter of 1.0, with the block's text under
     * crash_info.
     */
    private void reportLostCrash(String crashInfo) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("crash_info", crashInfo);
        MonitorUtils.recordCounter("lost_crash", 1.0, null, json);
    }

    /**
     * Requests that have no body or already carry a Content-Encoding pass through unchanged, so a
     * body is never compressed twice.
     */
    class GzipRequestInterceptor implements Interceptor {

        @Override public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest);
            }

            Request compressedRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(originalRequest.method(), gzipBody(originalRequest.body()))
                    .build();
            return chain.proceed(compressedRequest);
        }

        private RequestBody gzipBody(final RequestBody body) {
            return new RequestBody() {
                @Override public MediaType contentType() {
                    return body.contentType();
                }

                // The compressed size is unknown until it is written, so -1 is returned and the
                // body is sent without a fixed length.
                @Override public long contentLength() {
                    return -1;
                }

                @Override public void writeTo(BufferedSink sink) throws IOException {
                    BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                    body.writeTo(gzipSink);
                    // Closing the gzip sink writes the gzip trailer, without which the server
                    // would receive an incomplete stream.
                    gzipSink.close();
                }
            };
        }
    }
}
