/*
 * Runs the periodic check loop for packages and turns package callbacks into bus events. A single
 * bus subscription in start drives the loop: each EVENT_REQUEST_UPDATE cancels the pending check
 * and schedules a new one on the main thread, either at once or after the delay the event carries.
 * The listener's callbacks post their results and then another EVENT_REQUEST_UPDATE, so every
 * check leads to the next. Force mode is shared state. It is set whenever the newest package list
 * holds any force package, persisted under FORCE_UPDATE_KEY on each change and restorable through
 * restoreForceUpdate. While force mode is on, every replacement is allowed and retries come
 * sooner.
 */
package com.obdetro.reswizard.update;

import android.os.Handler;
import android.os.Looper;

import com.obdetro.reswizard.core.PackageEventCallback;
import com.obdetro.reswizard.core.PackageUpdateManager;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.utils.ActivityHolder;
import com.evsafen.sdk.utils.NetworkTypeUtils;
import com.evsafen.sdk.utils.PrefUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 更新ResWizard上QP的逻辑
 */
public class ResWizardUpdater {

    public static final String FORCE_UPDATE_KEY = "need_force_update";
    /**
     * This is the delay in ms (300000) after a package list arrives without error. quickTimeout
     * (10000 ms) is the delay after an error when force mode is off.
     */
    private static int checkInterval = 5 * 60 * 1000;// 5 mins
    private static int quickTimeout = 10 * 1000;// 10 s
    /**
     * The runnable is static, so removeCallbacks in start cancels the one shared runnable that is
     * pending on the main looper.
     */
    private static Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_QP_INFO_REQUEST));
            PackageUpdateManager.getInstance().checkForUpdate();
        }
    };
    /**
     * Each callback reports on the bus, and the ones ending a check (changed list, package error,
     * request error) also post EVENT_REQUEST_UPDATE to schedule the next check.
     */
    private PackageEventCallback updateListener = new PackageEventCallback() {
        // This holds the highest percent posted since the last package list. The value -1 makes
        // the first computed 0% count as progress.
        private int lastPercent = -1;

        @Override
        public String getName() {
            return "UpdateListener (LV2)";
        }

        @Override
        public void onPackageRemoved(Package p) {
            RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_REPLACE_SUCCESS, Arrays.asList(p, packageInfo(p))));

            // In force mode each removed package is taken out of the pending set, and force mode
            // ends only when the set empties. With pending {a, b}, removing a keeps force on;
            // removing b then persists false and posts EVENT_FORCE_UPDATE_END.
            synchronized (forceUpdate) {
                if (forceUpdate) {
                    pendingPackageIds.remove(p.packageId);
                    if (pendingPackageIds.isEmpty()) {
                        forceUpdate = false;
                        PrefUtils.putBoolean(FORCE_UPDATE_KEY, forceUpdate);
                        RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_FORCE_UPDATE_END));
                    }

                }

            }

        }

        @Override
        public void onPackagesChanged(Collection<Package> pOld,
                                      Collection<Package> pNew,
                                      String from) {
            // Force state is rebuilt from scratch from pNew: it is cleared and then set again only
            // if some package in pNew has force set. The start and end events and the saved
            // preference fire only on an actual change, so two lists in a row with the same force
            // state post neither event.
            synchronized (forceUpdate) {
                boolean oldForceUpdate = forceUpdate;
                forceUpdate = false;
                pendingPackageIds.clear();

                int maxTimeout = 0;
                boolean haveQp = false;
                for (Package p : pNew) {
                    // maxTimeout keeps the largest package timeout. With timeouts 2000 and 5000 it
                    // ends at 5000, which QpWaitingUpdater then uses as its download wait in ms.
                    maxTimeout = maxTimeout < p.timeout ? p.timeout : maxTimeout;
                    haveQp = true;
                    if (p.force) {
                        forceUpdate = true;
                        pendingPackageIds.add(p.packageId);
                    }
                }

                if (!oldForceUpdate && forceUpdate) {
                    PrefUtils.putBoolean(FORCE_UPDATE_KEY, forceUpdate);
                    RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_FORCE_UPDATE_START));
                }

                if (oldForceUpdate && !forceUpdate) {
                    PrefUtils.putBoolean(FORCE_UPDATE_KEY, forceUpdate);
                    RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_FORCE_UPDATE_END));
                }


                // An empty pNew leaves haveQp false and posts EVENT_NO_UPDATABLE_QP. Otherwise the
                // list holds maxTimeout, the packages and one info block per package.
                if (haveQp) {
                    //send data
                    StringBuilder pInfo = new StringBuilder();
                    for (Package p : pNew) {
                        pInfo.append(packageInfo(p)).append("\n");
                    }

                    RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_WAIT_DOWNLOAD_DURATION,
                            Arrays.asList(maxTimeout, pNew, pInfo.toString())));
                } else {
                    RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_NO_UPDATABLE_QP));

                }

            }

            lastPercent = -1;
            // getCheckTimeout(false, false) always returns checkInterval, so the next check after
            // a package list comes in 5 minutes even in force mode.
            RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_REQUEST_UPDATE, getCheckTimeout(false, false)));

        }

        @Override
        public void onProgress(Package p, long sum, long total) {
            // 下载进度最多显示到70%; an unknown total gives no percentage
            if (total <= 0) {
                return;
            }
            // 100 * sum is computed in long, divided by total, truncated to int and scaled by 0.7,
            // so the bar stops at 70. For sum 512 and total 1024 this gives 50, then 35. A percent
            // is posted only when it rises, so repeated callbacks at the same value post nothing.
            int percent = (int) ((int) ((100 * sum) / total) * 0.7);
            if (lastPercent < percent) {
                RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_UPDATE_PROGRESS,
                        Arrays.asList(percent, forceUpdate)));
                lastPercent = percent;
            }
        }

        @Override
        public void onPackageError(Package p, String errorMsg) {
            RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_DOWNLOAD_FAILED, Arrays.asList(p,
                    packageInfo(p), "errorMsg" + errorMsg)));
            // With force mode on, the retry is immediate or 3000 ms; otherwise it comes after
            // quickTimeout.
            RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_REQUEST_UPDATE, getCheckTimeout(forceUpdate, true)));
        }

        @Override
        public void onError(String errorMsg) {
            RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_REQUEST_OFFLINE_FAILED, Arrays.asList(errorMsg, forceUpdate)));
            RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_REQUEST_UPDATE, getCheckTimeout(forceUpdate, true)));
        }

        @Override
        public boolean shouldReplace(Package cur, Package newPkg) {
            // shouldReplace returns true in force mode without any check. Otherwise it passes cur
            // as local and newPkg as remote to needsUpdate.
            if (forceUpdate) {// 强更模式下直接替换
                return true;
            }

            return needsUpdate(cur, newPkg);
        }

        // The result starts with a line break and puts one field per line; a null package gives an
        // empty string, so the info line for it stays blank.
        private String packageInfo(Package p) {

            if (p == null) {
                return "";
            }

            StringBuilder sb = new StringBuilder();

            sb.append("\n");
            sb.append("packageId: ").append(p.packageId).append("\n");
            sb.append("version: ").append(p.version).append("\n");
            sb.append("timeout: ").append(p.timeout).append("\n");
            sb.append("isLoaded: ").append(p.isLoaded).append("\n");
            sb.append("force: ").append(p.force).append("\n");
            sb.append("type: ").append(p.type).append("\n");
            sb.append("isSecurity: ").append(p.isSecurity).append("\n");
            sb.append("md5: ").append(p.md5).append("\n");
            sb.append("length: ").append(p.length).append("\n");
            sb.append("patchUrl: ").append(p.patchUrl).append("\n");
            sb.append("url: ").append(p.url).append("\n");

            return sb.toString();
        }

    };
    /**
     * The handler is bound to the main looper, so every check runs on the main thread.
     */
    private Handler mainHandler;
    /**
     * This holds the ids of force packages in the current list that have not yet been removed. It
     * is filled only by onPackagesChanged.
     */
    private volatile Set<String> pendingPackageIds = new HashSet<>();
    /**
     * The flag is read by the progress, error and shouldReplace callbacks to tag events and to
     * pick retry delays.
     */
    private volatile Boolean forceUpdate = false;

    public ResWizardUpdater() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Every EVENT_REQUEST_UPDATE first removes the pending runnable. As long as every check goes
     * through this handler, at most one check is waiting at any time.
     */
    public void start() {
        RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        return (((BusEvent) o).code == QpUpdateEvents.EVENT_REQUEST_UPDATE);
                    }
                })
                .subscribe(new Consumer() {
                    @Override
                    public void accept(@NonNull Object o) throws Exception {

                        BusEvent event = (BusEvent) o;

                        //先重置定时任务
                        mainHandler.removeCallbacks(checkRunnable);

                        if (event.value == BusEvent.EMPTY) {
                            mainHandler.post(checkRunnable);
                        } else {
                            // The value is cast to int and used as a delay in ms, so senders must
                            // post an Integer. The values this class posts come from
                            // getCheckTimeout.
                            mainHandler.postDelayed(checkRunnable, ((int) event.value));
                        }
                    }
                });

        // This starts the loop with a request that carries no value; the subscriber above runs the
        // check at once when that value is BusEvent.EMPTY.
        RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_REQUEST_UPDATE));
    }

    public void restoreForceUpdate() {
        // 从本地恢复强更状态
        synchronized (forceUpdate) {
            // Only the flag is restored from preferences; pendingPackageIds keeps whatever it
            // held, an empty set on a new instance.
            forceUpdate = PrefUtils.getBoolean(FORCE_UPDATE_KEY, false);
            if (forceUpdate) {// 仍处于强更模式时通知一下
                RxBus.getInstance().post(new BusEvent(QpUpdateEvents.EVENT_FORCE_UPDATE_START));
            }
        }

    }


    /**
     * Each call returns the same callback instance, so lastPercent and force state are shared by
     * all of its users.
     */
    public PackageEventCallback getUpdateListener() {
        return updateListener;
    }


    /*
     * 下一次检查更新的延迟：强更时无网络等3秒，否则立即检查；
     * 非强更时出错用短间隔，否则用常规间隔
     */
    private int getCheckTimeout(boolean force, boolean afterError) {
        // If force is true, the delay is 3000 ms when the network type comes back as an empty
        // string and 0 otherwise, and afterError is ignored. If force is false, an error gives
        // 10000 ms, and no error gives 300000 ms.
        return force ?
                "".equals(NetworkTypeUtils.getNetworkType(ActivityHolder.getContext())) ? 3 * 1000
                        : 0 : afterError ? quickTimeout : checkInterval;
    }

    /**
     * 决定是否需要替换旧包
     *
     * @param local  本地的QP信息
     * @param remote 服务端的QP信息
     * @return true or false
     */
    public boolean needsUpdate(Package local, Package remote) {
        // 新包没有或未加载时替换
        return remote == null || remote.isLoaded == 0;
    }

}
