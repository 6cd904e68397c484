/*
 * Wires two RxBus subscriptions that drive loading of the debug button configuration. A
 * MSG_LOAD_DEBUG_BUTTON event's String value goes to DebugButtonManager.load in DEFAULT_MODE on
 * the main thread. Success posts MSG_LOAD_DEBUG_BUTTON_OK; failure shows a toast and posts
 * MSG_LOAD_DEBUG_BUTTON_FAILED. Both carry the same value and end the LOAD_BUTTON step. The second
 * subscription turns each failure event back into a load event three seconds later, so a failing
 * load keeps retrying with no cap. Each call to observeDebugButtonEvents adds another pair of
 * subscriptions.
 */
package com.obdetro.react.init;

import android.widget.Toast;

import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.debugbutton.config.ConfigLoadCallback;
import com.obdetro.kit.StartupLogMessages;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.InitMonitor;
import com.evsafen.sdk.utils.ThreadUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

public class DebugButtonInitializer {

    public static final int DEFAULT_MODE = 0;

    private static final DebugButtonInitializer INSTANCE = new DebugButtonInitializer();

    public static DebugButtonInitializer getInstance() {
        return INSTANCE;
    }

    public void observeDebugButtonEvents() {
        RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test( @NonNull Object o) throws Exception {
                        // The cast assumes every bus object is a BusEvent; any other type throws
                        // ClassCastException inside the filter.
                        return isDebugButtonEvent((BusEvent) o);
                    }

                    public boolean isDebugButtonEvent(@NonNull BusEvent event) throws Exception {
                        return event.code == StartupLogMessages.MSG_LOAD_DEBUG_BUTTON;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept( Object o) throws Exception {
                loadDebugButton((BusEvent) o);
            }

            public void loadDebugButton(final BusEvent event) throws Exception {
                // startStep is paired with endStep in both callbacks below, so the step closes
                // whether the load succeeds or fails.
                InitMonitor.getInstance().startStep(InitMonitor.Step.LOAD_BUTTON);
                DebugButtonManager.getInstance()
                        .load((String) event.value, new ConfigLoadCallback() {
                            @Override
                            public void onSuccess() {
                                RxBus.getInstance().post(
                                        new BusEvent(
                                                StartupLogMessages.MSG_LOAD_DEBUG_BUTTON_OK,
                                                event.value));
                                InitMonitor.getInstance().endStep(InitMonitor.Step.LOAD_BUTTON);
                            }

                            @Override
                            public void onFailure(final String errMsg) {
                                // The toast goes through the main handler whatever thread
                                // onFailure runs on.
                                ThreadUtils.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(AppContextHolder.getContext(),
                                                "秘密花园配置文件加载" + event.value + "失败:" + errMsg,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                // This failure event is what the retry subscription below listens
                                // for.
                                RxBus.getInstance().post(
                                        new BusEvent(
                                                StartupLogMessages.MSG_LOAD_DEBUG_BUTTON_FAILED,
                                                event.value));
                                InitMonitor.getInstance().endStep(InitMonitor.Step.LOAD_BUTTON);
                            }
                        }, DEFAULT_MODE);
            }
        });

        // after a failed load, request the debug button load again 3 seconds later
        RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test( @NonNull Object o) throws Exception {
                        return isLoadFailedEvent((BusEvent) o);
                    }

                    public boolean isLoadFailedEvent(@NonNull BusEvent event) throws Exception {
                        return event.code == StartupLogMessages.MSG_LOAD_DEBUG_BUTTON_FAILED;
                    }
                })
                .delay(3L, TimeUnit.SECONDS)
                .subscribe(new Consumer() {
                    @Override
                    public void accept( Object o) throws Exception {
                        retryDebugButton((BusEvent) o);
                    }

                    public void retryDebugButton(BusEvent event) throws Exception {
                        // The same value is re-posted, so the retry loads the same configuration.
                        RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_LOAD_DEBUG_BUTTON, event.value));
                    }
                });

    }

}
