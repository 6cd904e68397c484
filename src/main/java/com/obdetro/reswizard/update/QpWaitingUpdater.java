/*
 * Waits for one update round on the bus in two stages and publishes at most one outcome through a
 * static AsyncSubject. The first stage takes the first request-failed, wait-duration or
 * no-updatable event within 3 seconds. A wait-duration event starts the second stage, which waits
 * for the first download-failed or replace-success event within the number of milliseconds the
 * event carries. Each outcome is pushed with onNext and then onComplete. The subject is static and
 * never recreated, and an AsyncSubject hands its last value only to observers of a completed
 * subject. Callers of getResultSubject therefore all receive the outcome of the first round that
 * finished, even when they subscribe after it.
 */
package com.obdetro.reswizard.update;

import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.bus.StringRegistry;
import com.evsafen.sdk.utils.Logger;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.subjects.Subject;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 等待一轮QP更新流程结束，并把结果发到 resultSubject
 */
public class QpWaitingUpdater {
    public static final String TAG = "QpWaitingUpdater";
    /**
     * These three codes are only ever pushed into resultSubject, never posted on the bus. They
     * join the bus codes as possible results, so a subscriber must handle six codes:
     * request-failed, no-updatable and these three.
     */
    public static final int EVENT_QP_INFO_TIMEOUT =//QP信息请求超时
            StringRegistry.register("请求QP信息超时");
    public static final int EVENT_DOWNLOAD_TIMEOUT =// 下载超时
            StringRegistry.register("下载QP包超时");
    public static final int EVENT_DOWNLOAD_FINISHED =// 下载完成（包括失败）
            StringRegistry.register("下载QP包结束");
    //存放最终的结果
    private static final AsyncSubject<BusEvent> resultSubject = AsyncSubject.create();

    public static void init() {

        Logger.error(TAG, "init()");

        // take(1) comes before timeout, so the 3 second limit only bounds the wait for the first
        // matching event. Once that event arrives the stream completes and no timeout can fire
        // later.
        RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return (event.code == QpUpdateEvents.EVENT_REQUEST_OFFLINE_FAILED
                                || event.code == QpUpdateEvents.EVENT_WAIT_DOWNLOAD_DURATION
                                || event.code == QpUpdateEvents.EVENT_NO_UPDATABLE_QP);
                    }
                })
                .take(1)
                .timeout(3, TimeUnit.SECONDS)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        Logger.error(TAG, "Receive event " + event.toString());
                        if (event.code == QpUpdateEvents.EVENT_WAIT_DOWNLOAD_DURATION) {
                            //next stage
                            List<Object> value = (List<Object>) event.value;
                            // The first list element is the maxTimeout posted by
                            // ResWizardUpdater.onPackagesChanged, the largest timeout among the
                            // new packages. For packages with timeouts 2000 and 5000, stage two
                            // waits 5000 ms.
                            Integer timeout = (int) value.get(0);

                            waitForDownload(timeout);
                        } else {
                            //result - no qp need update or request failed
                            resultSubject.onNext(event);
                            resultSubject.onComplete();
                        }
                    }
                }, new Consumer() {//请求QP信息超时
                    @Override
                    public void accept(@NonNull Object o) throws Exception {
                        Throwable t = (Throwable) o;
                        // timeout reports expiry as a TimeoutException through the error consumer.
                        // That exception is turned into an ordinary result event, so a stalled
                        // request still completes the subject.
                        if (t instanceof TimeoutException) {
                            Logger.error(TAG, "Request qp info timeout");
                            resultSubject.onNext(new BusEvent(EVENT_QP_INFO_TIMEOUT));
                            resultSubject.onComplete();
                        } else {
                            Logger.error(TAG, "Error while request qp info", t);
                        }
                    }
                });
    }

    /**
     * timeoutDuration is in milliseconds. The subscription is only opened after stage one has
     * received its wait-duration event.
     */
    private static void waitForDownload(long timeoutDuration) {
        RxBus.getInstance().observeEvents()
                .filter(new Predicate() {
                    @Override
                    public boolean test(@NonNull Object o) throws Exception {

                        BusEvent event = (BusEvent) o;

                        // EVENT_DOWNLOAD_FAILED and EVENT_REPLACE_SUCCESS are posted per package,
                        // so the first one for any package ends the wait even when several
                        // packages are still pending.
                        return (event.code == QpUpdateEvents.EVENT_DOWNLOAD_FAILED || event.code == QpUpdateEvents.EVENT_REPLACE_SUCCESS);
                    }
                })
                .take(1)
                .timeout(timeoutDuration, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(@NonNull Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        Logger.error(TAG, "Receive event " + event.toString());

                        //result - qp download ended with success or failure.
                        resultSubject.onNext(new BusEvent(EVENT_DOWNLOAD_FINISHED));
                        resultSubject.onComplete();

                    }
                }, new Consumer() {//下载QP超时
                    @Override
                    public void accept(@NonNull Object o) throws Exception {
                        Throwable t = (Throwable) o;
                        if (t instanceof TimeoutException) {
                            Logger.error(TAG, "Download qp timeout");
                            resultSubject.onNext(new BusEvent(EVENT_DOWNLOAD_TIMEOUT));
                            resultSubject.onComplete();
                        } else {
                            Logger.error(TAG, "Error while download qp info", t);
                        }
                    }
                });

    }

    /**
     * A late subscriber still gets the stored value, because an AsyncSubject replays its final
     * item to anyone who subscribes after onComplete.
     */
    public static Subject<BusEvent> getResultSubject() {
        return resultSubject;
    }

}
