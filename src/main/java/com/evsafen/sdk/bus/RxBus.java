/*
 * Process-wide event bus built on one serialized PublishSubject. post logs each event and emits
 * it, and observe filters the stream by class. register records known codes so that posts with any
 * other code also log a warning. A subscriber sees only events posted after it subscribes.
 */
package com.evsafen.sdk.bus;

import com.evsafen.sdk.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * RxBus implementation.
 */
public class RxBus {

    public static final String TAG = "RxBus";

    private static volatile RxBus instance;

    private Set<Integer> registeredCodes = new HashSet<>();

    /**
     * toSerialized lets post be called from several threads without breaking the subject's
     * ordering contract.
     */
    private Subject subject = PublishSubject.create().toSerialized();

    private RxBus() { }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(BusEvent event) {
        String line = currentTime() + "\t" + event + "\t" + Thread.currentThread();
        Logger.debug(TAG, line);
        subject.onNext(event);
        // The check runs after delivery, so an event with an unregistered code is still delivered
        // and only adds a warning line.
        if (!registeredCodes.contains(event.code)) {
            Logger.warn(TAG, line);
        }
    }

    public static String currentTime() {
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
    }

    public <T> Observable<T> observe(Class<T> type) {
        return subject.ofType(type);
    }

    public Observable<BusEvent> observeEvents() {
        return observe(BusEvent.class);
    }

    /**
     * 注册已知的code，便于检测未注册的code
     */
    public void register(int... codes) {
        if (codes == null || codes.length == 0) {
            return;
        }
        for (int code : codes) {
            registeredCodes.add(code);
        }
    }
}
