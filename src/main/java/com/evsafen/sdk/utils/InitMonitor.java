/*
 * Times named startup phases of the app against per-phase budgets and reports the results as JSON
 * through Logger. startMonitor must run first because it creates the background handler thread and
 * the step map; until then, and after stopMonitor, startStep and endStep do nothing. Each started
 * step schedules a TimeoutTask on that thread, which captures device, thread, memory and top
 * snapshots if the step is still open when its budget runs out; endStep cancels that task and
 * stamps the end. stopMonitor either discards the run (negative delay) or, after the delay,
 * finishMonitor sends one summary table plus the detail of each timed-out step under a shared
 * UUID. Separately, the foreground listener schedules a one-time check that the expected activity
 * is on top.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import com.evsafen.sdk.info.UELogger;

public class InitMonitor  {
    /**
     * Used only by the foreground listener in setExpectedActivity, on the ThreadUtils background
     * handler rather than the monitor thread.
     */
    private static final int errorCheckDelay = 20000;	//20秒后检查ReactActivity是否在顶层
    private static final InitMonitor INSTANCE = new InitMonitor();
	private static final String tag = "InitMonitor";
    /**
     * Kept up to date by the foreground listener; while true, a firing TimeoutTask builds no
     * report.
     */
    private AtomicBoolean inBackground = new AtomicBoolean(false);
    /**
     * Set by startMonitor and expected to be on the SystemClock.elapsedRealtime clock, because
     * every offset in the reports (FromInit, the StartTime and EndTime columns, TotalTime)
     * subtracts it from that clock.
     */
    private AtomicLong startTime;
    private Handler handler;
    /**
     * One record per step: a second startStep for the same step overwrites the record, and endStep
     * then cancels only the newer task. Null once the run has been reported or discarded.
     */
    private Map<Step, StepRecord> stepRecords;
    private AtomicBoolean monitoring = new AtomicBoolean(false);
    private ActivityMonitorInit.ForegroundListener foregroundListener;
    /**
     * Lets only its first run through, via compareAndSet on errorReported; stopMonitor with a
     * non-negative delay sets that flag beforehand, so a later run exits at once.
     */
    private Runnable errorCheckTask = new Runnable() {
		private final String tag = "InitMonitorError";
    	@Override
		public void run(){
			if (!errorReported.compareAndSet(false, true)) return;

			Activity topActivity = ActivityHolder.getTopActivity();
			// Without a top activity or an expected class there is nothing to compare, so only the
			// two values are recorded.
			if (topActivity == null || expectedActivity == null) {
				String msg = "topActivity:" + topActivity + " expectActivity:" + expectedActivity;
				Logger.record(tag, msg);
				return;
			}
			// isAssignableFrom also counts a subclass of the expected class as a match.
			if (!expectedActivity.isAssignableFrom(topActivity.getClass())) {
				String msg = "after " + tag + "ms ReactActivity is NOT topActivity, topActivity:" + topActivity + " expectActivity:" + expectedActivity;
				Logger.record(tag, msg);
			}
			else {
				// 这个情况不可能
				String msg = "impossible";
				Logger.record(tag, msg);
			}
		}
	};

	/**
	 * Also read by the foreground listener to decide whether to schedule or cancel errorCheckTask.
	 */
	private AtomicBoolean errorReported = new AtomicBoolean(false);		//保证只统计一次
	/**
	 * Null until setExpectedActivity is called; while null, errorCheckTask only logs the two
	 * values.
	 */
	private Class<? extends Activity> expectedActivity = null;

	public static InitMonitor getInstance() {
        return INSTANCE;
    }

	private InitMonitor() {
    }

    /**
     * Copies a thread's name, state and priority at one moment, so the summary can show which
     * thread started and which ended a step.
     */
    private class ThreadSnapshot {
        public final String name;
        public final Thread.State state;
        public final int priority;

        public ThreadSnapshot(String name, Thread.State state, int priority){
            this.name = name;
            this.state = state;
            this.priority = priority;
        }
    }

    /**
     * Timing of one step on the elapsedRealtime clock; endTime stays -1 and endThread null until
     * endStep, and json holds the timeout report only if the TimeoutTask fired.
     */
    private class StepRecord {
        Runnable task;
        public final long startTime;
        public final ThreadSnapshot startThread;
        public long endTime;
        public ThreadSnapshot endThread;

        public JSONObject json;

        public StepRecord(Runnable task, long startTime) {
            this.task = task;
            this.startTime = startTime;
            // The constructor runs on the caller of startStep or startStepAt, so this records the
            // thread that began the step.
            Thread thread = Thread.currentThread();
            startThread = new ThreadSnapshot(thread.getName(), thread.getState(), thread.getPriority());

            endTime = -1;
            endThread = null;
        }
    }

    /**
     * Each constant pairs the label used as a report key and table row with a budget in ms; the
     * leading spaces in labels indent nested phases in the summary table.
     */
    public enum Step {

        ATTACH_CONTEXT("AttachContext", 4000),
        APP_CREATE("App.Create", 4000),
        APPC_ACTC("App.Crt-Act.Crt", 2000),
        WAIT_MAIN("WaitMainThread", 2000),
        SHOW_SPLASH("ShowSplash", 2000),
        CONFIG_CENTER("  InitConfigCenter", 2000),
        APP_ON_CREATE("AppOnCreate", 4000),
        CREATE_TO_RNX("CreateToRNX", 1000),
        INIT_RESWIZARD("  InitReswizard", 4000),
        INIT_BAIDU("  InitBaidu", 1000),
        INIT_BUGLY("  InitBugly", 1000),
        SEND_CRASH("SendCrash", 6000),
        LOAD_BUTTON("LoadButton", 2000),
        INIT_RNX("InitRNX", 4000),
        LOAD_PLAT("LoadPlat", 4000),
        LOAD_BIZ("Load_biz", 14000),
        CREAT_CONST("    CreateConst", 2000),
        CREAT_CONST_GET("      GET_CreateConst", 2000),
        VIEW_MANAGER("    ViewManager", 400),
        BARCODE_MODULE("    BarCode", 1000),
        NATIVE_MODULE("  NativeModule", 2000),

        BUILD_NATIVE_MODULE_REGISTRY("  BuildNativeModuleRegistry", 1000),
        INIT_BRIDGE("  InitBridge", 1000),
        STRINGFY("  Stringfy", 2000),
        STRINGFY_GET("    GET_Stringfy", 2000),
        ROOT_VIEW("RootView", 2000),
        START_ACTIVITY("StartActivity", 2000),
        REACT_CREATE("ReactCreate", 2000),
        VIEW_ATTACH("ViewAttach", 4000);

        public final String desc;
        public final long timeout;

        Step(String desc, long timeout) {
            this.desc = desc;
            this.timeout = timeout;
        }
    }

    /**
     * Runs on the monitor thread when a step's budget elapses without endStep having removed it.
     */
    private class TimeoutTask implements  Runnable {
        private final Step step;

        public TimeoutTask(Step step) {
            this.step = step;
        }

        @Override
        public void run() {
            // START_ACTIVITY never produces a timeout report, and no report is made while the app
            // is in the background.
            if (step == Step.START_ACTIVITY || inBackground.get()) return;

            JSONObject obj = new JSONObject();
            // The JSON is attached to the record before it is filled, so sendStepDetails can later
            // complete it and report it.
            StepRecord stepRecord = stepRecords.get(step);
            if(stepRecord != null) {
                stepRecord.json = obj;
            }
            try {
                obj.put("StepTimeout", "version_7");
                obj.put("Step", step.desc);
                obj.put("Timeout", step.timeout);
                obj.put("DeviceName", Build.MODEL);
                // FromInit is the number of ms since startTime at the moment the budget ran out.
                obj.put("FromInit", elapsedRealtime() - startTime.get());
                obj.put("AndroidVersion", Build.VERSION.SDK_INT);
                obj.put("IsBackground", inBackground.get());
                obj.put("recordTime", elapsedRealtime());
                obj.put("ThreadInfos", dumpThreadInfos());
                obj.put("Meminfo", readMeminfo());
                obj.put("Top", readTop());
                Logger.log("StepTimeOut", obj.toString());

            } catch (Exception e) {
                Logger.e("StepTimeOut", e.toString());
            }
        }
    }

    public void startStep(Step step) {
        startStepAt(step, elapsedRealtime());
    }

    /**
     * Lets a caller back-date a step's start. The remaining budget is step.timeout minus the time
     * already passed: a 2000 ms step started 500 ms ago fires in 1500 ms, and a step already past
     * its budget is posted to run at once.
     */
    public void startStepAt(Step step, long startAt) {
        if (!monitoring.get()) return;

        StepRecord stepRecord = new StepRecord(new TimeoutTask(step), startAt);
        long leftTime = step.timeout - (elapsedRealtime() - startAt);
        if (leftTime > 0) {
            handler.postDelayed(stepRecord.task, leftTime);
        } else {
            handler.post(stepRecord.task);
        }
        stepRecords.put(step, stepRecord);
    }

    /**
     * Ignored for steps that were never started; the end time and thread are those of the caller,
     * and a second call overwrites them.
     */
    public void endStep(Step step) {
        if (!monitoring.get()) return;

        StepRecord stepRecord = stepRecords.get(step);
        if (stepRecord == null) return;

        // Cancelling first means a step that ends within its budget never builds a timeout report.
        handler.removeCallbacks(stepRecord.task);
        stepRecord.endTime = elapsedRealtime();
        Thread thread = Thread.currentThread();
        stepRecord.endThread = new ThreadSnapshot(thread.getName(), thread.getState(), thread.getPriority());
    }

    /**
     * Each call starts a new HandlerThread and an empty record map; start becomes the base for all
     * offsets.
     */
    public void startMonitor(long start){
        monitoring.set(true);
        startTime = new AtomicLong(start);
        HandlerThread thread = new HandlerThread("InitMonitorThread");
        thread.start();
        handler = new Handler(thread.getLooper());
        stepRecords = new ConcurrentHashMap<>();
    }

    public void stopMonitor(long delay) {
        Logger.info("InitMonitor", "delay:" + delay + "\tlogging:" + monitoring.get());
        // Only the first call after startMonitor acts, because compareAndSet flips monitoring from
        // true to false exactly once.
        if (monitoring.compareAndSet(true, false)) {

            // A negative delay discards the run without any report and quits the monitor thread at
            // once.
            if (delay < 0) {
            	// 只清空记录
                stepRecords.clear();
                stepRecords = null;
                handler.getLooper().quit();
                handler = null;
			}
			else {
                // Marking the check as reported here makes a pending errorCheckTask exit and stops
                // onForeground from scheduling it again.
                errorReported.set(true);
                Logger.info("InitMonitor", "endMonitor");

                // handlerThread需要等待所有记录的task全部移除，才能结束，
                // 所以这里用跟handlerThread相同的handler抛出动作，保证handlerThread结束时不会再有task
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishMonitor();
                    }
                }, delay);
            }
        }
    }

    /**
     * Runs on the monitor thread. It stops if startMonitor has turned monitoring back on, and
     * sends nothing when no step was recorded.
     */
    private void finishMonitor() {
        if (monitoring.get()) return;
        if (stepRecords == null || stepRecords.isEmpty()) return;

        for (Map.Entry<Step, StepRecord> entry : stepRecords.entrySet()) {
            // Steps still open have their timeout tasks removed before the looper quits.
            handler.removeCallbacks(entry.getValue().task);
        }
        handler.getLooper().quit();
        handler = null;

        // A single UUID links the summary with every step-detail report of this run.
        String uuid = UUID.randomUUID().toString();
        sendSummary(uuid);
        sendStepDetails(uuid);

		// The records are dropped only after both reports, since both read them.
		stepRecords.clear();
		stepRecords = null;
    }

    /**
     * Builds one report holding a total time, each step's share of that total as a field keyed by
     * its label, and a fixed-width text table in start order; the report is logged and sent
     * through Logger.report.
     */
    private void sendSummary(String uuid) {
    	final long base = elapsedRealtime();
        List<Pair<Step, StepRecord>> recordList = new ArrayList<>();
        for (Map.Entry<Step, StepRecord> entry : stepRecords.entrySet()) {
            recordList.add(new Pair<>(entry.getKey(), entry.getValue()));
        }
        // Sorting by startTime puts the table rows in the order the steps began.
        Collections.sort(recordList, new Comparator<Pair<Step, StepRecord>>() {
            @Override
            public int compare(Pair<Step, StepRecord> p1, Pair<Step, StepRecord> p2) {
                return (int)(p1.second.startTime - p2.second.startTime);
            }
        });

        // The total ends at VIEW_ATTACH's endTime when that step was recorded, otherwise at the
        // latest endTime of any step. For example, startTime 1000 and a VIEW_ATTACH end of 4000
        // give a total of 3000.
        long end = Long.MIN_VALUE;
        final StepRecord attachViewStep = stepRecords.get(Step.VIEW_ATTACH);
        if (attachViewStep == null) {
            for (Pair<Step, StepRecord> item: recordList) {
                end = (end < item.second.endTime) ? item.second.endTime : end;
            }
        } else {
            end = attachViewStep.endTime;
        }
        long start = startTime.get();

        try {
            long total = end - start;
            JSONObject obj = new JSONObject();
			obj.put("CustomerInitMonitor", "version_7_optimized_5");
			obj.put("AndroidVersion", Build.VERSION.SDK_INT);
			obj.put("DeviceName", Build.MODEL);
            obj.put("TotalTime", total);
			// PowerOnTime is hours since boot, because base comes from elapsedRealtime; for
			// example, 5400000 ms gives 1.50.
			obj.put("PowerOnTime", String.format(Locale.CHINA, "%.2f", ((((double)base/1000)/60)/60) ));
            obj.put("MonitorUUID", uuid);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            // Wall-clock time of startTime, found by subtracting the ms elapsed since start from
            // the current time and shown as HH:mm:ss.
            String dateNow = format.format(new Date(System.currentTimeMillis() - (elapsedRealtime() - startTime.get())));
			StringBuilder builder = new StringBuilder(String.format(Locale.CHINA, "-------------------  %s  %s   %s   %s  ---------------------",
                    total, dateNow, Build.MODEL, Build.VERSION.SDK_INT));
			builder.append(String.format(Locale.CHINA, "\n%-27s%15s%15s%15s%15s%20s%20s", "Name", "StartTime", "EndTime", "Duration", "Percent%", "StartThread", "EndThread"));

            for (Pair<Step, StepRecord> pair: recordList) {
                // One step's share of the total; for example, a 750 ms step in a 3000 ms total
                // gives 25.00.
                String percent = String.format(Locale.CHINA, "%-2.2f", 100.0 * (pair.second.endTime - pair.second.startTime) / total);
                obj.put(pair.first.desc, percent);
                builder.append(String.format(Locale.CHINA, "\n%-27s%15s%15s%15s%15s%20s%20s"
                    , pair.first.desc
                    , pair.second.startTime - startTime.get()
                    , pair.second.endTime - startTime.get()
                    , pair.second.endTime - pair.second.startTime
                    , percent
                    , pair.second.startThread == null ? "null" : pair.second.startThread.name
                    , pair.second.endThread == null ? "null" : pair.second.endThread.name
                ));
            }
            String text = builder.toString();
            obj.put("all_infos", text);
            Logger.log("CustomerInitMonitor", text);
            UELogger.getInstance().addNativeFields(obj);
            Logger.report(obj);
            Logger.info("InitMonitor","sent");
        } catch (Exception e) {
            Logger.e("CustomerInitMonitor", e.toString());
            Logger.record("InitMonitorError", e.toString());
        }
    }

    /**
     * Only steps whose TimeoutTask fired have a json. Each of these is completed with its
     * duration, the run total and its percentage, then reported on its own.
     */
    private void sendStepDetails(String uuid) {
        // The same end as the summary's total: VIEW_ATTACH's end when that step was recorded,
        // otherwise the latest end time of any step.
        final StepRecord attachViewStep = stepRecords.get(Step.VIEW_ATTACH);
        long end = attachViewStep != null ? attachViewStep.endTime : Long.MIN_VALUE;
        for (StepRecord record : stepRecords.values()) {
            end = (attachViewStep == null && end < record.endTime) ? record.endTime : end;
        }
        long total = end - startTime.get();

        for (Map.Entry<Step, StepRecord> entry : stepRecords.entrySet()) {
            StepRecord stepRecord = entry.getValue();
            JSONObject obj = stepRecord.json;
            if(obj != null){
                try {
                    obj.put("MonitorUUID", uuid);

                    obj.put("Duration", stepRecord.endTime - stepRecord.startTime);
                    obj.put("TotalTime", total);
                    obj.put("Percent", String.format(Locale.CHINA, "%-2.2f", 100.0 * (stepRecord.endTime - stepRecord.startTime) / total));
                    UELogger.getInstance().addNativeFields(obj);
                } catch (Exception e) {
                    Logger.e("StepTimeout", e.toString());
                }

                // Reported even if adding a field failed, carrying whatever was put before the
                // failure.
                Logger.report(obj);
            }
        }
    }

    private long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Returns every live thread's name, state, priority and stack as text, or an empty string when
     * no threads are returned.
     */
    private String dumpThreadInfos(){
    	String infos = "";
		Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
		if (map == null || map.isEmpty()) return infos;

		StringBuilder builder = new StringBuilder();
		List<Pair<Thread, StackTraceElement[]>> elements = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
			elements.add(new Pair<Thread, StackTraceElement[]>(entry.getKey(), entry.getValue()));
        }

		// Ranks these four threads by the keys 1 to 4; any other name is its own key and sorts
		// among them by plain string compare, which puts names starting with a letter after all
		// four.
		final Map<String, String> threadOrder = new HashMap<>();
		threadOrder.put("main", "1");
		threadOrder.put("mqt_js", "2");
		threadOrder.put("mqt_native_modules", "3");
		threadOrder.put("AsyncTask #1", "4");

		Collections.sort(elements, new Comparator<Pair<Thread, StackTraceElement[]>>() {
			@Override
			public int compare(Pair<Thread, StackTraceElement[]> p1, Pair<Thread, StackTraceElement[]> p2) {
				return orderKey(p1.first.getName()).compareTo(orderKey(p2.first.getName()));
			}

			public String orderKey(String name){
		    	if (name == null) return "";
		    	return threadOrder.containsKey(name) ? threadOrder.get(name) : name;
			}
		});
		for (Pair<Thread, StackTraceElement[]> pair: elements) {
			Thread key = pair.first;
			builder.append("\n[Thread: ").append(key.getName()).append(" State:").append(key.getState()).append(" Priority:").append(key.getPriority()).append("]");
			for (StackTraceElement item : pair.second) {
				builder.append("\n    ").append(item.getClassName()).append(".").append(item.getMethodName()).append("(").
                    append(item.getFileName()).append(":").append(item.getLineNumber()).append(")");
            }
			builder.append("\n");
        }

		infos = builder.toString();
		return infos;
    }

    /**
     * Returns the whole of /proc/meminfo, with lines joined by newlines and no trailing newline.
     */
    private String readMeminfo() throws IOException {
        final BufferedReader streamReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo")), 1000);
        String firstLine = streamReader.readLine();
        StringBuilder builder = new StringBuilder(firstLine);
        String nextLine;
        while ((nextLine = streamReader.readLine()) != null) {
            builder.append("\n").append(nextLine);
        }

        streamReader.close();
        return builder.toString();
    }

    /**
     * Runs top for one iteration and returns its standard output with a newline after each line;
     * it blocks until that output ends.
     */
    private String readTop() throws IOException {
        Process process = Runtime.getRuntime().exec("top -n 1");
        final BufferedReader streamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuffer buffer = new StringBuffer();
        String line;
        while ((line = streamReader.readLine()) != null) {
            buffer.append(line).append("\n");
        }
        streamReader.close();
        return buffer.toString();
    }

    /**
     * Sets the class errorCheckTask expects on top and returns one listener shared by all calls; a
     * later call changes only the expected class.
     */
    public ActivityMonitorInit.ForegroundListener setExpectedActivity(Class<? extends Activity> clazz){
		expectedActivity = clazz;
		if (foregroundListener == null) {
			foregroundListener = new ActivityMonitorInit.ForegroundListener() {
				@Override
				public boolean onBackground() {
					boolean handled = true;
					inBackground.set(true);
					if (!errorReported.get()) {
						ThreadUtils.getBackgroundHandler().removeCallbacks(errorCheckTask);
						handled = false;
					}
					return handled;
				}

				@Override
				public boolean onForeground() {
					boolean handled = false;
					inBackground.set(false);
					if (errorReported.get()) {
						handled = true;
					}	// 已经检测到启动时卡顿
					else {
						ThreadUtils.getBackgroundHandler().postDelayed(errorCheckTask, errorCheckDelay);
					}
					return handled;
				}
			};
		}
		return foregroundListener;
	}

}
