/*
 * Keeps one React Native host per project ID and moves each one through its load lifecycle using
 * only RxBus events. init sets the cookie jar and subscribes four observers, which share
 * hostsByProject and the suspended flag. Registrations (MSG_INIT_RNX) start, rebuild or re-confirm
 * a host. States move each HostHolder along a fixed order, one step at a time. Suspension tears
 * down or fails hosts when a forced update starts and re-registers them when it ends. Updates hold
 * a project after its business bundle loads until its package download is settled or a deadline
 * passes. The public getters only read the map.
 */
package com.obdetro.react.init;

import android.app.Application;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.LifecycleState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.react.devsupport.log.ReactLogHelper;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.update.QpUpdateEvents;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.InitMonitor;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ThreadUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The singleton is built eagerly at class load. Bus events get no reaction until init has
 * subscribed the observers, and startInstance builds hosts from the application and packages that
 * init stores.
 */
public class ReactInitManager {
    public static ReactInitManager getInstance() {
        return instance;
    }

    private static ReactInitManager instance = new ReactInitManager();

    private ReactInitManager() {
    }

    private Application application;

    private ReactPackage[] packages;

    /**
     * Written by the suspension observer, which has no observeOn, and read on the main thread by
     * the registration handler, hence volatile. While it is true, registrations are only recorded,
     * not started.
     */
    private volatile boolean suspended = false;

    /**
     * Every OkHttpClient built through HttpClientHolder gets ReactCookieJarContainer as its cookie
     * jar. The observers are subscribed before restoreForceUpdate, so any events it posts find
     * them in place.
     */
    public void init(Application application, ReactPackage[] packages) {
        this.application = application;
        this.packages = packages;
        HttpClientHolder.addCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.cookieJar(new ReactCookieJarContainer()).build();
            }
        });
        // The ReactLogHelper upload starts only when GlobalEnv is not product.
        if (!GlobalEnv.isProduct()) {
            ReactLogHelper.getInstance().startUpload();
        }
        observeRegistrations();
        observeStates();
        observeSuspension();
        observeUpdates();
        ResWizard.getInstance().restoreForceUpdate();
    }

    /**
     * Keyed by ReactIniter.projectID, which observeUpdates also matches against Package.packageId
     * without its "_android" suffix.
     * Each access locks the map; the suspension path holds the lock for its whole loop.
     */
    private Map<String, HostHolder> hostsByProject = Collections.synchronizedMap(new HashMap<String, HostHolder>());

    /**
     * Delivered on the main thread, so the consumer's fields and its Handler callbacks are touched
     * from that one thread. Only the first EVENT_QP_INFO_REQUEST opens a tracking round: it takes
     * requestTimes to 1 and resets the fields. Later requests push requestTimes past 1, after
     * which every requestTimes-gated branch stops reacting, while business-bundle loads are still
     * handled.
     */
    private void observeUpdates() {
        RxBus.getInstance().observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    private int requestTimes = 0;
                    private long startTime;
                    // Maps a project ID (the package ID without "_android") to its download
                    // status: EVENT_WAIT_DOWNLOAD_DURATION while waiting, EVENT_DOWNLOAD_FAILED
                    // once failed. An absent entry means the project is not in this round or was
                    // already replaced.
                    private Map<String, Integer> shouldUpdated = new HashMap<>();
                    // Taken from index 0 of the EVENT_WAIT_DOWNLOAD_DURATION payload and added to
                    // startTime as milliseconds; it stays 0 until that event arrives.
                    private int waitTime;
                    private boolean requestFailed;
                    private boolean requested;
                    private boolean noQpToUpdate;

                    // A project parked after its business bundle loaded; the instance is also the
                    // Runnable key for removeCallbacks. Running it, directly or from mainHandler,
                    // removes it from pendingIniters. It posts MSG_INIT_RNX_OK only if the holder
                    // still sits at MSG_BUSINESS_BUNDLE_LOADED, so a project failed or rebuilt in
                    // the meantime gets nothing.
                    class PendingIniter implements Runnable {
                        public final ReactIniter initer;

                        public PendingIniter(ReactIniter initer) {
                            this.initer = initer;
                        }

                        @Override
                        public void run() {
                            pendingIniters.remove(this);
                            HostHolder holder = hostsByProject.get(initer.projectID);
                            if ((holder != null) && (StartupLogMessages.MSG_BUSINESS_BUNDLE_LOADED == holder.state)) {
                                RxBus.getInstance().post(
                                        new BusEvent(StartupLogMessages.MSG_INIT_RNX_OK, initer));
                            }
                        }
                    }

                    private List<PendingIniter> pendingIniters = new ArrayList();

                    private Handler mainHandler = ThreadUtils.getMainHandler();


                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        if (event.code == QpUpdateEvents.EVENT_QP_INFO_REQUEST) {
                            requestTimes++;
                            if (requestTimes == 1) {
                                startTime = System.currentTimeMillis();
                                shouldUpdated.clear();
                                pendingIniters.clear();
                                requestFailed = false;
                                noQpToUpdate = false;
                                waitTime = 0;
                                requested = false;
                            }
                        }
                        if ((requestTimes == 1) && (event.code == QpUpdateEvents.EVENT_REQUEST_OFFLINE_FAILED)) {
                            requestFailed = true;
                            processPending();
                        }
                        if ((requestTimes == 1) && (event.code == QpUpdateEvents.EVENT_NO_UPDATABLE_QP)) {
                            noQpToUpdate = true;
                            processPending();
                        }

                        // The payload is a List: index 0 is the wait time as an Integer and index
                        // 1 is the packages to download. Each package is recorded as awaiting
                        // download, and requested marks that the list has arrived, which lets
                        // projects not on it be released at once.
                        if ((requestTimes == 1) && (event.code == QpUpdateEvents.EVENT_WAIT_DOWNLOAD_DURATION)) {
                            requested = true;
                            List params = (List) event.value;
                            waitTime = (Integer) params.get(0);
                            Collection<Package> packages = (Collection<Package>) params.get(1);
                            for (Package p : packages) {
                                // replace removes every "_android" occurrence, e.g. "shop_android"
                                // becomes "shop", to match ReactIniter.projectID.
                                shouldUpdated.put(p.packageId.replace("_android", ""), QpUpdateEvents.EVENT_WAIT_DOWNLOAD_DURATION);
                            }
                            processPending();
                        }
                        // The first element of the payload is the failed Package. Recording the
                        // failure releases that project on the next check instead of holding it to
                        // the deadline.
                        if ((requestTimes == 1) && (event.code == QpUpdateEvents.EVENT_DOWNLOAD_FAILED)) {
                            Package fail = (Package) ((List) event.value).get(0);
                            shouldUpdated.put(fail.packageId.replace("_android", ""), event.code);
                            processPending();
                        }
                        if ((requestTimes == 1) && (event.code == QpUpdateEvents.EVENT_REPLACE_SUCCESS)) {
                            Package succ = (Package) ((List) event.value).get(0);
                            HostHolder holder = hostsByProject.get(succ.packageId.replace("_android", ""));
                            if (holder == null) {
                                return;
                            }
                            // Mark it failed and re-post MSG_INIT_RNX; the registration handler then
                            // destroys and rebuilds it with the new package. A project parked at
                            // business-bundle load no longer waits for its download.
                            holder.state = StartupLogMessages.MSG_RNX_LOAD_FAILED;
                            shouldUpdated.remove(succ.packageId.replace("_android", ""));
                            RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_INIT_RNX, holder.initer));
                        }
                        // This branch is not gated by requestTimes, so every business-bundle load
                        // is parked, even outside the first round, unless the project is already
                        // marked failed, for example by REPLACE_SUCCESS.
                        if (event.code == StartupLogMessages.MSG_BUSINESS_BUNDLE_LOADED) {
                            ReactIniter initer = (ReactIniter) event.value;
                            if (hostsByProject.get(initer.projectID).state != StartupLogMessages.MSG_RNX_LOAD_FAILED) {
                                pendingIniters.add(new PendingIniter(initer));
                                processPending();
                            }
                        }
                    }

                    private void logState() {
                        StringBuilder sb = new StringBuilder();
                        sb.append("->").append(RxBus.currentTime()).append("\n");
                        sb.append("startTime: ").append(startTime).append("\n");
                        sb.append("waitTime: ").append(waitTime).append("\n");
                        sb.append("requestFail: ").append(requestFailed).append("\n");
                        sb.append("requested: ").append(requested).append("\n");
                        sb.append("noQpToUpdate: ").append(noQpToUpdate).append("\n");
                        sb.append("requestTimes: ").append(requestTimes).append("\n");
                        sb.append("shoudUpdated: ").append(shouldUpdated.size()).append("\n");
                        sb.append("loadedRNX: ").append(pendingIniters.size()).append("\n");
                        sb.append("\n").append(Thread.currentThread());
                        Logger.info("RxBus", sb.toString());
                    }

                    // Re-evaluates every parked project whenever an input changes. Timers from an
                    // earlier evaluation are cancelled first so they do not fire on top of the new
                    // decision. Each project is then either released now or scheduled for the
                    // shared deadline.
                    private void processPending() {
                        logState();
                        if (!pendingIniters.isEmpty()) {
                            for (PendingIniter pending : pendingIniters) {
                                mainHandler.removeCallbacks(pending);
                            }
                            // After a failed offline request, or with nothing to update, there is
                            // nothing to wait for, so every parked project is released. run()
                            // removes the head entry on each pass, which is what ends the while
                            // loop.
                            if (requestFailed || noQpToUpdate) {
                                while (pendingIniters.size() > 0) {
                                    PendingIniter pendingIniter = pendingIniters.get(0);
                                    mainHandler.post(pendingIniter);
                                    pendingIniter.run();
                                }
                                return;
                            }
                            long maxAwaitTime = 0;
                            long now = System.currentTimeMillis();
                            // qpUpdateTimeout comes from the localPackage config object. A missing
                            // object, a missing key or a non-int value leaves it at 0.
                            JSONObject localPackage = ConfigCenter.getInstance().getJsonObjectOrNull("localPackage");
                            int qpUpdateTimeout = 0;
                            if (localPackage != null) {
                                try {
                                    qpUpdateTimeout = localPackage.getInt("qpUpdateTimeout");
                                    Logger.debug("Update", "qp update timeout = " + qpUpdateTimeout);
                                } catch (JSONException e) {
                                }
                            }
                            // The deadline is startTime plus the larger of the two waits. E.g.
                            // startTime 10,000, waitTime 3,000 and qpUpdateTimeout 5,000 give
                            // 15,000. Before the first QP_INFO_REQUEST, startTime is 0; no int
                            // wait can reach the current epoch milliseconds, so the deadline is
                            // already past and everything is released.
                            maxAwaitTime = Math.max(startTime + waitTime, startTime + qpUpdateTimeout);
                            if (now > maxAwaitTime) {
                                while (pendingIniters.size() > 0) {
                                    pendingIniters.get(0).run();
                                }
                                return;
                            }
                            // A project is released now when the download list has arrived and the
                            // project is not on it, or when its download failed. && binds tighter
                            // than ||, so requested gates only the first case. Projects still
                            // awaiting download, and all projects before the list arrives, stay
                            // parked. i-- compensates for run() removing the current element.
                            for (int i = 0; i < pendingIniters.size(); i++) {
                                PendingIniter pending = pendingIniters.get(i);
                                Integer state = shouldUpdated.get(pending.initer.projectID);
                                if (requested && (state == null) || ((state != null) && (state == QpUpdateEvents.EVENT_DOWNLOAD_FAILED))) {
                                    pending.run();
                                    i--;
                                }
                            }
                            // The projects still parked fire at the deadline. Here now is at most
                            // maxAwaitTime, so the delay is never negative, e.g. 15,000 - 12,000 =
                            // 3,000 ms.
                            for (PendingIniter pending : pendingIniters) {
                                mainHandler.postDelayed(pending, maxAwaitTime - now);
                            }
                        }
                    }
                });
    }

    /**
     * Handles MSG_INIT_RNX on the main thread. A project with no holder, or one still at
     * MSG_INIT_RNX, gets a new instance from startInstance. A failed project has its manager
     * destroyed and is rebuilt. A loaded project only re-announces MSG_INIT_RNX_OK. Projects
     * midway through loading, at either bundle-loaded state, are left alone.
     */
    private void observeRegistrations() {
        RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    public boolean isRegisterEvent(@NonNull BusEvent busEvent) throws Exception {
                        return StartupLogMessages.MSG_INIT_RNX == busEvent.code;
                    }

                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        return isRegisterEvent((BusEvent) o);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleEvent((BusEvent) o);
                    }

                    public void handleEvent(BusEvent busEvent) throws Exception {
                        ReactIniter initer = (ReactIniter) busEvent.value;
                        if (suspended) {
                            synchronized (hostsByProject) {
                                // During suspension the holder is stored with no host or manager
                                // and state MSG_INIT_RNX. When FORCE_UPDATE_END re-posts
                                // MSG_INIT_RNX, it therefore reaches the startInstance branch.
                                HostHolder holder = new HostHolder(null, initer);
                                hostsByProject.put(initer.projectID, holder);
                            }
                            return;
                        }
                        HostHolder holder = hostsByProject.get(initer.projectID);
                        if (holder == null || holder.state == StartupLogMessages.MSG_INIT_RNX) {
                            startInstance(initer);
                        } else if (holder.state == StartupLogMessages.MSG_RNX_LOAD_FAILED) {
                            // 加载RN失败，需要重新加载
                            holder.manager.destroy();
                            hostsByProject.remove(initer.projectID);
                            startInstance(initer);
                        } else if (holder.state == StartupLogMessages.MSG_INIT_RNX_OK) {
                            // observeStates leaves the state as is, since the from and to indexes
                            // are equal.
                            RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_INIT_RNX_OK, initer));
                        }
                    }
                });
    }

    /**
     * There is no observeOn, so this is not moved to the main thread. On start it sets suspended
     * and walks the keys under the map lock. Loaded projects are only marked failed, and already
     * failed ones are removed and destroyed. Those still loading get a MSG_RNX_LOAD_FAILED event,
     * which observeStates turns into the failed state. On end it clears suspended and re-posts
     * MSG_INIT_RNX for each remaining project, so the registration handler rebuilds failed ones
     * and starts the ones held back.
     */
    private void observeSuspension() {
        RxBus.getInstance().observeEvents()
                .subscribe(new Consumer() {

                    @Override
                    public void accept(Object o) throws Exception {
                        handleEvent((BusEvent) o);
                    }

                    public void handleEvent(BusEvent busEvent) throws Exception {
                        if (busEvent.code == QpUpdateEvents.EVENT_FORCE_UPDATE_START) {
                            suspended = true;
                            synchronized (hostsByProject) {
                                Set<String> keys = hostsByProject.keySet();
                                if (keys == null) {
                                    return;
                                }
                                // Copying the keys to an array lets the loop remove map entries
                                // without disturbing the sequence it walks.
                                Object[] objects = keys.toArray();
                                if (objects == null) {
                                    return;
                                }
                                for (Object key : objects) {
                                    HostHolder holder = hostsByProject.get(key);
                                    if (holder.state == StartupLogMessages.MSG_INIT_RNX_OK) {
                                        holder.state = StartupLogMessages.MSG_RNX_LOAD_FAILED;
                                    } else if (holder.state == StartupLogMessages.MSG_RNX_LOAD_FAILED) {
                                        hostsByProject.remove(key);
                                        holder.manager.destroy();
                                    } else {
                                        RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_RNX_LOAD_FAILED, holder.initer));
                                    }
                                }
                            }
                        }
                        if (busEvent.code == QpUpdateEvents.EVENT_FORCE_UPDATE_END) {
                            suspended = false;
                            synchronized (hostsByProject) {
                                Set<String> keys = hostsByProject.keySet();
                                if (keys == null) {
                                    return;
                                }
                                Object[] objects = keys.toArray();
                                if (objects == null) {
                                    return;
                                }
                                for (Object key : objects) {
                                    HostHolder holder = hostsByProject.get(key);
                                    RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_INIT_RNX, holder.initer));
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Builds a host that uses developer support outside production, takes the packages from init
     * (an empty list if there are none) and uses index.android.js as its main module. The holder
     * is stored and set to MSG_INIT_RNX before the context is created, so state events for this
     * project find it. Context creation runs in the background. A one-shot listener posts
     * MSG_PLATFORM_BUNDLE_LOADED and unregisters itself, after which observeStates asks the
     * manager to load the business script.
     */
    private void startInstance(final ReactIniter initer) {
        // The create-to-RNX step ends and the INIT_RNX step starts on every instance start,
        // including rebuilds.
        InitMonitor.getInstance().endStep(InitMonitor.Step.CREATE_TO_RNX);
        InitMonitor.getInstance().startStep(InitMonitor.Step.INIT_RNX);
        Assertions.assertNotNull(AppContextHolder.getContext(), "Application has been recycled");

        ReactNativeHost host = new ReactNativeHost(application) {

            @Override
            protected boolean getUseDeveloperSupport() {
                return !GlobalEnv.isProduct();
            }

            @Override
            protected List<ReactPackage> getPackages() {
                return packages == null ? Collections.<ReactPackage>emptyList() : Arrays.asList(packages);
            }

            @Override
            protected String getJSMainModuleName() {
                return "index.android.js";
            }
        };
        HostHolder holder = new HostHolder(host, initer);
        hostsByProject.put(initer.projectID, holder);
        holder.state = StartupLogMessages.MSG_INIT_RNX;
        holder.manager = host.createReactInstanceManager(initer);
        final ReactInstanceManager manager = host.getReactInstanceManager();
        manager.createReactContextInBackground(initer);
        manager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_PLATFORM_BUNDLE_LOADED, initer));
                manager.removeReactInstanceEventListener(this);
            }
        });
    }

    /**
     * Keeps each holder's state on the stateOrder ladder. MSG_RNX_LOAD_FAILED applies from any
     * state. Other events move a holder only to the very next step, e.g. MSG_INIT_RNX (0) to
     * MSG_PLATFORM_BUNDLE_LOADED (1). A skip (0 to 3) or a repeat (3 to 3) is ignored, and a
     * failed holder (4) cannot move forward until it is rebuilt. Unknown codes and projects
     * without a holder are dropped.
     */
    private void observeStates() {
        RxBus.getInstance().observeEvents()
                .subscribe(new Consumer() {
                    private List<Integer> stateOrder = Arrays.asList(StartupLogMessages.MSG_INIT_RNX,
                            StartupLogMessages.MSG_PLATFORM_BUNDLE_LOADED,
                            StartupLogMessages.MSG_BUSINESS_BUNDLE_LOADED,
                            StartupLogMessages.MSG_INIT_RNX_OK,
                            StartupLogMessages.MSG_RNX_LOAD_FAILED
                    );


                    @Override
                    public void accept(Object o) throws Exception {
                        handleEvent((BusEvent) o);
                    }

                    public void handleEvent(BusEvent busEvent) throws Exception {
                        int toIdx = stateOrder.indexOf(busEvent.code);
                        if (toIdx < 0) {
                            return;
                        }
                        ReactIniter initer = (ReactIniter) busEvent.value;
                        HostHolder holder = hostsByProject.get(initer.projectID);
                        if (holder == null) {
                            return;
                        }
                        if (busEvent.code == StartupLogMessages.MSG_RNX_LOAD_FAILED) {
                            holder.state = busEvent.code;
                        } else {
                            int fromIdx = stateOrder.indexOf(holder.state);
                            if (fromIdx < 0) {
                                return;
                            }
                            if ((toIdx - fromIdx) == 1) {
                                holder.state = busEvent.code;
                            }
                            // The business script load is requested on every platform-bundle event
                            // for a holder with a known state, whether or not the step above
                            // changed that state.
                            if (busEvent.code == StartupLogMessages.MSG_PLATFORM_BUNDLE_LOADED) {
                                holder.manager.loadBusinessScript((ReactIniter) busEvent.value);
                            }
                        }
                    }
                });
    }

    /**
     * Returns null when the project is unknown or was recorded during suspension without a host.
     */
    public ReactNativeHost getHost(String projectId) {
        HostHolder holder = hostsByProject.get(projectId);
        if (holder != null) {
            return holder.host;
        } else {
            return null;
        }
    }

    public ReactInstanceManager getReactInstanceManager(String projectId) {
        ReactNativeHost host = getHost(projectId);
        if (host != null) {
            return host.getReactInstanceManager();
        } else {
            return null;
        }
    }

    /**
     * The values are copied under the map's lock and iterated afterwards. Only managers whose
     * holder is at MSG_INIT_RNX_OK are returned.
     */
    public List<ReactInstanceManager> getLoadedManagers() {
        List<ReactInstanceManager> list = new ArrayList<>();
        if (hostsByProject != null) {
            for (HostHolder holder : new ArrayList<>(hostsByProject.values())) {
                if (holder != null && holder.state == StartupLogMessages.MSG_INIT_RNX_OK) {
                    list.add(holder.manager);
                }
            }
        }
        return list;
    }

    public boolean isLoaded(String projectId) {
        HostHolder holder = hostsByProject.get(projectId);
        return holder != null && holder.state == StartupLogMessages.MSG_INIT_RNX_OK;
    }

    /**
     * Returns the first manager whose lifecycle is RESUMED and skips holders without a manager.
     * HashMap order is unspecified, so when several are resumed, which one comes back is not
     * defined.
     */
    @Nullable
    public ReactInstanceManager getActiveManager() {
        for (HostHolder holder : new ArrayList<>(hostsByProject.values())) {
            ReactInstanceManager manager = holder.manager;
            if (manager != null && manager.getLifecycleState() == LifecycleState.RESUMED) {
                return manager;
            }
        }
        return null;
    }

    /**
     * state is one of the stateOrder codes and starts at MSG_INIT_RNX. host and manager stay null
     * for holders recorded during suspension.
     */
    private static class HostHolder {
        private int state = StartupLogMessages.MSG_INIT_RNX;

        private ReactNativeHost host;

        private ReactInstanceManager manager;

        private ReactIniter initer;

        public HostHolder(ReactNativeHost host, ReactIniter initer) {
            this.host = host;
            this.initer = initer;
        }
    }
}
