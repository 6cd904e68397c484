/*
 * Runs one app startup flow as a chain of RxBus subscriptions, where each step waits for one
 * event, often only the one carrying this instance's ReactIniter, and posts the next: start
 * launch, crash-log handling, init done, debug button, RNX init, then root view or cleanup,
 * activity open, and finally cleanup. Only one instance runs at a time; the others wait in a
 * static queue until release ends the current one. Subclasses hook in through the empty protected
 * callbacks and createIniter. Timestamps of ten bus events are kept along the way and turned into
 * duration stats when the flow is released.
 */
package com.obdetro.react.init;

import android.os.SystemClock;

import com.obdetro.kit.StartupLogMessages;
import com.obdetro.kit.application.RNXBaseApplication;
import com.obdetro.react.activityfork.ActivityForkManager;
import com.obdetro.reswizard.update.QpUpdateEvents;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.CrashMessages;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.info.MonitorUtils;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.InitMonitor;
import com.evsafen.sdk.utils.ThreadUtils;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class ReactAppInitializer {
    /**
     * Keys under which reportInitStats records each duration through MonitorUtils.recordAverage.
     */
    public static final String PER_SHOW_STAT = "app_init_pershow";
    public static final String SEND_CRASH_STAT = "app_init_send_crash";
    public static final String TOOL_STAT = "app_init_tool";
    public static final String RNX_NATIVE_STAT = "app_init_rnx_native";
    public static final String RNX_PLATFORM_STAT = "app_init_rnx_platform";
    public static final String RNX_BIZ_STAT = "app_init_rnx_biz";
    public static final String PRE_JS_SHOW_STAT = "app_init_pre_js_show";

    public static final String DURATION_STAT = "app_init_duration";
    /**
     * When true at release time, reportInitStats logs a note instead of recording any stats.
     */
    public static boolean backgroundDuringFlow = false;
    public static final String TAG = ReactAppInitializer.class.getSimpleName();
    /**
     * Static and shared by every instance: instances whose execute ran while another flow was
     * active, started one at a time by release in arrival order.
     */
    private static Queue<ReactAppInitializer> pendingInits = new LinkedList<>();
    /**
     * The instance whose flow is running; null lets the next execute start at once.
     */
    private static ReactAppInitializer currentInit = null;
    /**
     * Created lazily by getReactIniter; most filters below match events by identity with this
     * object.
     */
    protected ReactIniter reactIniter;

    /**
     * Every subscription made by this flow; release disposes them all, and its non-empty check
     * makes repeated release calls do nothing.
     */
    protected List<Disposable> disposables = new ArrayList<>();

    // Pairs of event code and flag; flag 1 keeps only the first timestamp of that event.
    private static final int[] MONITORED_STEPS = {
            CrashMessages.handleCrashInfo, 1,
            StartupLogMessages.MSG_CRASH_LOG_DONE, 1,
            StartupLogMessages.MSG_APP_INIT_TIME_START, 1,
            StartupLogMessages.MSG_APP_INIT_DONE, 1,
            StartupLogMessages.MSG_INIT_RNX, 1,
            StartupLogMessages.MSG_NATIVE_LOADED, 1,
            StartupLogMessages.MSG_PLATFORM_BUNDLE_LOADED, 1,
            StartupLogMessages.MSG_BUSINESS_BUNDLE_LOADED, 1,
            StartupLogMessages.MSG_INIT_RNX_OK, 1,
            StartupLogMessages.MSG_CLEANUP_RESOURCES, 1
    };
    /**
     * One slot per pair in MONITORED_STEPS, slot = pair index / 2, so slot 0 is handleCrashInfo, 3
     * is MSG_APP_INIT_DONE and 9 is MSG_CLEANUP_RESOURCES; -1 marks an event not yet seen.
     */
    private final long[] stepTimestamps = new long[10];

    /**
     * Starts this flow, or queues it when another instance is running; the queued one is started
     * by that instance's release.
     */
    public final void execute() {
        if (currentInit != null) {
            pendingInits.add(this);
        } else {
            currentInit = this;
            // All subscriptions are made on a new thread before notifyInitDone posts the first
            // event, so each step is already listening when the chain reaches it; recordStepTimes
            // comes after the others but still before that first post.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onKitReady();
                    waitMainThread();
                    observeWindowEvents();
                    observeViewReady();
                    observeInitReady();
                    dispatchViewInit();
                    observeActivityFork();
                    observeProgressDialog();
                    observeFinish();
                    observeInitFailure();

                    ReactAppInitializer.this.recordStepTimes();

                    notifyInitDone();
                }
            }).start();
        }
    }

    /**
     * Posts MSG_START_LAUNCH, the event that onKitReady turns into the first step of the chain.
     */
    protected void notifyInitDone() {
        RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_START_LAUNCH));
    }

    /**
     * Answers the first MSG_START_LAUNCH by posting handleCrashInfo, which waitMainThread then
     * waits on.
     */
    protected void onKitReady() {
        addDisposable(RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return event.code == StartupLogMessages.MSG_START_LAUNCH;
                    }
                })
                .take(1L)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        RxBus.getInstance().post(new BusEvent(CrashMessages.handleCrashInfo));
                    }
                }));
    }


    /**
     * Sets up two subscriptions that live until release: a one-shot call to onPreInit and a
     * running feed of progress values into onProgress, both delivered on the main thread.
     */
    protected void observeWindowEvents() {
        final Disposable windowDisposable = RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        // onPreInit fires on the first of: a force-update start, a wait-download
                        // event whose first list element exceeds 4000, or an offline-request
                        // failure whose second list element is true.
                        return (event.code == QpUpdateEvents.EVENT_FORCE_UPDATE_START
                                ||
                                (event.code == QpUpdateEvents.EVENT_WAIT_DOWNLOAD_DURATION
                                        && (int) ((List) event.value).get(0) > 4000)
                                ||
                                (event.code == QpUpdateEvents.EVENT_REQUEST_OFFLINE_FAILED
                                        && (Boolean) ((List) event.value).get(1))
                        );
                    }
                })
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onPreInit();
                    }
                });
        final Disposable viewDisposable = RxBus.getInstance().observeEvents()
                .map(new Function<Object, BusEvent>() {
                    @Override
                    public BusEvent apply(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        if (event.code == StartupLogMessages.MSG_PLATFORM_BUNDLE_LOADED) {
                            event = new BusEvent(QpUpdateEvents.EVENT_UPDATE_PROGRESS, Arrays.asList(new Serializable[]{85, false}));
                        } else if (event.code == StartupLogMessages.MSG_BUSINESS_BUNDLE_LOADED) {
                            event = new BusEvent(QpUpdateEvents.EVENT_UPDATE_PROGRESS, Arrays.asList(new Serializable[]{100, false}));
                        }
                        return event;
                    }
                })
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return event.code == QpUpdateEvents.EVENT_UPDATE_PROGRESS;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        onProgress((int) ((List) event.value).get(0));
                    }
                });
        addDisposable(windowDisposable);
        addDisposable(viewDisposable);
    }

    /**
     * Main-thread hook, called at most once per flow.
     */
    protected void onPreInit() {
    }

    /**
     * Main-thread hook; progress is the first element of the event's list, such as 85 or 100 from
     * the bundle mapping.
     */
    protected void onProgress(int progress) {
    }

    /**
     * Waits for crash handling to finish, with a fallback: handleCrashInfo becomes a
     * MSG_CRASH_LOG_DONE delayed by 3 seconds, while any crash-send result gives one at once. If
     * sendCrashLogSuccess arrives 1 second after handleCrashInfo, that immediate one wins; if no
     * result arrives, the delayed one passes after 3 seconds.
     */
    private void waitMainThread() {
        addDisposable(RxBus.getInstance().observeEvents()
                .flatMap(new Function<Object, ObservableSource<BusEvent>>() {
                    @Override
                    public ObservableSource<BusEvent> apply(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        if (event.code == CrashMessages.handleCrashInfo) {
                            return Observable.just(new BusEvent(StartupLogMessages.MSG_CRASH_LOG_DONE)).delay(3L, TimeUnit.SECONDS);
                        }
                        // Any of these five crash results ends the wait at once, without the 3
                        // second delay.
                        if (event.code == CrashMessages.sendCrashLogFailed ||
                                event.code == CrashMessages.sendCrashLogSuccess ||
                                event.code == CrashMessages.noCrashInfo ||
                                event.code == CrashMessages.onlyOneCrashLog ||
                                event.code == CrashMessages.crashLogAlreadySent) {
                            return Observable.just(new BusEvent(StartupLogMessages.MSG_CRASH_LOG_DONE));
                        }
                        // Any other event passes unchanged and is dropped by the filter unless it
                        // is MSG_CRASH_LOG_DONE itself.
                        return Observable.just(event);
                    }
                })
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return StartupLogMessages.MSG_CRASH_LOG_DONE == event.code;
                    }
                })
                .take(1L)
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        InitMonitor.getInstance().startStep(InitMonitor.Step.WAIT_MAIN);
                        return true;
                    }
                })
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        InitMonitor.getInstance().endStep(InitMonitor.Step.WAIT_MAIN);
                        // The MSG_CRASH_LOG_DONE that passed may exist only inside this stream, so
                        // it is posted again to put it on the bus, where recordStepTimes stamps
                        // slot 1, followed by MSG_APP_INIT_DONE for observeViewReady.
                        RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_CRASH_LOG_DONE));
                        RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_APP_INIT_DONE));
                    }
                }));
    }

    /**
     * Runs onPrepare once on the first MSG_APP_INIT_DONE or MSG_APP_INIT_TIME_ELAPSED, then posts
     * MSG_LOAD_DEBUG_BUTTON with the project ID outside product builds, or
     * MSG_LOAD_DEBUG_BUTTON_OK directly in product builds.
     */
    protected void observeViewReady() {
        addDisposable(RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return StartupLogMessages.MSG_APP_INIT_DONE == event.code
                                || StartupLogMessages.MSG_APP_INIT_TIME_ELAPSED == event.code;
                    }
                })
                .take(1L)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        ReactAppInitializer.this.onPrepare();
                        if (!GlobalEnv.isProduct()) {
                            RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_LOAD_DEBUG_BUTTON, getReactIniter().projectID));
                        } else {
                            RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_LOAD_DEBUG_BUTTON_OK));
                        }
                    }
                }));
    }

    /**
     * Synchronized because it is reached from both the main thread and background subscribers, so
     * the initer is created once; a null from createIniter is not cached, so createIniter is asked
     * again on the next call.
     */
    protected final synchronized ReactIniter getReactIniter() {
        if (reactIniter == null) {
            reactIniter = createIniter();
        }
        return reactIniter;
    }

    /**
     * Supplies the ReactIniter for this flow; this base version returns null.
     */
    protected ReactIniter createIniter() {
        return null;
    }

    /**
     * Hook run once, on whichever thread delivered the triggering event, before the debug-button
     * event is posted.
     */
    protected void onPrepare() {

    }

    /**
     * Turns the first MSG_LOAD_DEBUG_BUTTON_OK into MSG_INIT_RNX carrying this flow's initer; that
     * object is what later events must carry to match this flow.
     */
    protected void observeInitReady() {
        addDisposable(RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return StartupLogMessages.MSG_LOAD_DEBUG_BUTTON_OK == event.code;
                    }
                }).take(1L)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_INIT_RNX, getReactIniter()));
                    }
                }));
    }


    /**
     * On MSG_INIT_RNX_OK for this initer, either asks for a root view or, when shouldInitView is
     * false, ends the flow at once by posting MSG_CLEANUP_RESOURCES, which observeFinish picks up.
     */
    protected void dispatchViewInit() {
        addDisposable(RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return event.code == StartupLogMessages.MSG_INIT_RNX_OK && event.value == getReactIniter();
                    }
                }).take(1L)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        if (getReactIniter().shouldInitView) {
                            RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_CREATE_ROOT_VIEW, event.value));
                        } else {
                            RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_CLEANUP_RESOURCES, event.value));
                        }
                    }
                }));
    }

    /**
     * When the root view for this initer is ready, waits 50 ms, then on the main thread looks up
     * the activity class registered for the initer's project ID and posts MSG_OPEN_REACT_ACTIVITY
     * with the initer and that class before calling onActivityForked.
     */
    protected void observeActivityFork() {
        addDisposable(RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return StartupLogMessages.MSG_ROOT_VIEW_READY == event.code
                                && event.value == getReactIniter();
                    }
                }).take(1L)
                .delay(50L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        ReactIniter initer = (ReactIniter) event.value;
                        Class forkedActivity = ActivityForkManager.getInstance().getActivityClass(initer.projectID);
                        RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_OPEN_REACT_ACTIVITY, Arrays.asList(new Serializable[]{initer, forkedActivity})));
                        onActivityForked(initer, forkedActivity);
                    }
                }));
    }

    protected void onActivityForked(ReactIniter initer, Class forkedActivity) {

    }

    /**
     * Shows progress on this initer's MSG_INIT_RNX and hides it on the first of MSG_INIT_RNX_OK,
     * MSG_RNX_LOAD_FAILED or MSG_CLEANUP_RESOURCES for it, so hideProgress runs at most once even
     * when success and cleanup both arrive. Both hooks get the initer's emptyProgressDialog flag
     * and run on the main thread.
     */
    protected void observeProgressDialog() {
        addDisposable(RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return event.code == StartupLogMessages.MSG_INIT_RNX
                                && event.value == getReactIniter();
                    }
                }).take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        ReactIniter initer = (ReactIniter) event.value;
                        showProgress(initer.emptyProgressDialog);
                    }
                }));

        addDisposable(RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return (event.code == StartupLogMessages.MSG_INIT_RNX_OK
                                || event.code == StartupLogMessages.MSG_RNX_LOAD_FAILED
                                || event.code == StartupLogMessages.MSG_CLEANUP_RESOURCES)
                                && event.value == getReactIniter();
                    }
                }).take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        ReactIniter initer = (ReactIniter) event.value;
                        hideProgress(initer.emptyProgressDialog);
                    }
                }));
    }
    /**
     * On a load failure for this initer, clears initSuccess before posting cleanup, so
     * observeFinish releases the flow but skips onInitComplete.
     */
    private void observeInitFailure() {
        addDisposable(RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return event.code == StartupLogMessages.MSG_RNX_LOAD_FAILED
                                && event.value == getReactIniter();
                    }
                }).take(1L)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        getReactIniter().initSuccess = false;
                        RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_CLEANUP_RESOURCES, event.value));
                    }
                }));
    }

    /**
     * Main-thread hooks; the flag is the initer's emptyProgressDialog value.
     */
    protected void showProgress(boolean emptyProgressDialog) {

    }
    protected void hideProgress(boolean emptyProgressDialog) {

    }

    /**
     * Ends the flow on the first MSG_CLEANUP_RESOURCES whose initer has this initer's uuid; unlike
     * the other steps it compares uuids rather than object identity, and the cast is reached only
     * after the code matches, thanks to the short-circuit &&.
     */
    protected void observeFinish() {
        addDisposable(RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return StartupLogMessages.MSG_CLEANUP_RESOURCES == event.code
                                && getReactIniter().uuid.equals(((ReactIniter) event.value).uuid);
                    }
                }).take(1L)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        // release runs first, so this flow's subscriptions are gone and the next
                        // queued flow may already be starting before onInitComplete is scheduled.
                        ReactAppInitializer.this.release();
                        if (((ReactIniter) event.value).initSuccess) {
                            // onInitComplete runs on the main handler 500 ms later, and only when
                            // initSuccess is still true.
                            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onInitComplete();
                                }
                            }, 500);
                        }
                    }
                }));
    }

    protected void onInitComplete() {
    }

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Disposes every subscription, frees the running slot, starts the next queued flow, then
     * reports stats. Disposing the recordStepTimes subscription stamps slot 9 through its
     * doOnDispose action, so that slot holds the release time when reportInitStats reads it.
     */
    public void release() {
        if (!disposables.isEmpty()) {
            for (Disposable disposable : disposables) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
            disposables.clear();
            currentInit = null;
            if (!pendingInits.isEmpty()) {
                // The queued instance's execute sees currentInit as null and starts its own thread
                // at once.
                pendingInits.poll().execute();
            }
            reportInitStats();
        }
    }

    /**
     * Resets every slot to -1, then stamps monitored events with SystemClock.elapsedRealtime as
     * they pass on the bus. The search walks MONITORED_STEPS two at a time; MSG_NATIVE_LOADED
     * matches at i = 10, so it lands in slot 10 >> 1 = 5.
     */
    protected void recordStepTimes() {
        Arrays.fill(stepTimestamps, -1L);
        addDisposable(RxBus.getInstance().observeEvents()
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        ReactAppInitializer.this.stepTimestamps[ReactAppInitializer.this.stepTimestamps.length - 1] = SystemClock.elapsedRealtime();
                    }
                })
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        int index = -1;
                        for (int i = 0; i < MONITORED_STEPS.length; i += 2) {
                            if (event.code == MONITORED_STEPS[i]) {
                                index = i;
                                break;
                            }
                        }
                        if (index != -1) {
                            // Flag 1 keeps the first time seen, since later repeats find the slot
                            // no longer -1; any other flag keeps the latest.
                            if (MONITORED_STEPS[index + 1] == 1) {
                                if (stepTimestamps[index >> 1] == -1) {
                                    stepTimestamps[index >> 1] = SystemClock.elapsedRealtime();
                                }
                            } else {
                                stepTimestamps[index >> 1] = SystemClock.elapsedRealtime();
                            }
                        }
                    }
                }));
    }

    /**
     * Turns slot differences into stats and refuses the whole report if any slot is still -1 or
     * zero. For slot 0 = 1000, slot 9 = 5000 and an application-created minus boot time of 300,
     * DURATION_STAT records 4000 + 300 = 4300.
     */
    private void reportInitStats() {
        if (!backgroundDuringFlow) {
            // Slot 2 takes slot 3 only when MSG_APP_INIT_TIME_START was never seen, so its absence
            // never rejects the report.
            if (stepTimestamps[2] == -1) {
                stepTimestamps[2] = stepTimestamps[3];
            }
            for (long t : stepTimestamps) {
                // A slot at -1 means its event never arrived, so nothing is recorded and the raw
                // slots are logged instead.
                if (t <= 0) {
                    UELogger.getInstance(AppContextHolder.getContext()).logRaw("Init monitor data error " + Arrays.toString(stepTimestamps));
                    return;
                }
            }
            // Time from boot to application creation, taken from the application classes' static
            // fields rather than from stepTimestamps.
            MonitorUtils.recordAverage(PER_SHOW_STAT, RNXBaseApplication.applicationCreated - BaseApplication.sInitBootTime, null, null);
            MonitorUtils.recordAverage(SEND_CRASH_STAT, stepTimestamps[1] - stepTimestamps[0], null, null);
            MonitorUtils.recordAverage(TOOL_STAT, stepTimestamps[3] - stepTimestamps[2], null, null);
            MonitorUtils.recordAverage(RNX_NATIVE_STAT, stepTimestamps[5] - stepTimestamps[4], null, null);
            MonitorUtils.recordAverage(RNX_PLATFORM_STAT, stepTimestamps[6] - stepTimestamps[5], null, null);
            MonitorUtils.recordAverage(RNX_BIZ_STAT, stepTimestamps[7] - stepTimestamps[6], null, null);
            MonitorUtils.recordAverage(PRE_JS_SHOW_STAT, stepTimestamps[9] - stepTimestamps[8], null, null);
            MonitorUtils.recordAverage(DURATION_STAT, (stepTimestamps[9] - stepTimestamps[0]) + (RNXBaseApplication.applicationCreated - BaseApplication.sInitBootTime), null, null);
        } else {
            UELogger.getInstance(AppContextHolder.getContext()).logRaw(String.format(Locale.CHINA, "init stat invalidation : backgroundDuringFlow %b", backgroundDuringFlow));
        }
    }
}
