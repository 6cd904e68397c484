// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The promise the host hands to a native method. Like a JavaScript promise it settles once; the
 * outcome stays readable.
 */
public class PromiseImpl implements Promise {

    private static final String DEFAULT_ERROR = "EUNSPECIFIED";

    private final CountDownLatch mSettled = new CountDownLatch(1);
    private volatile boolean mResolved;
    private volatile Object mValue;
    private volatile String mCode;
    private volatile String mMessage;
    private volatile Throwable mThrowable;

    @Override
    public synchronized void resolve(Object value) {
        if (mSettled.getCount() > 0) {
            mResolved = true;
            mValue = value;
            mSettled.countDown();
        }
    }

    @Override
    public void reject(String message) {
        reject(DEFAULT_ERROR, message, null);
    }

    @Override
    public void reject(Throwable e) {
        reject(DEFAULT_ERROR, e.getMessage(), e);
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable e) {
        reject(code, e.getMessage(), e);
    }

    private synchronized void reject(String code, String message, Throwable e) {
        if (mSettled.getCount() > 0) {
            mCode = code;
            mMessage = message;
            mThrowable = e;
            mSettled.countDown();
        }
    }

    /**
     * Waits until the promise is settled; returns false on timeout.
     */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return mSettled.await(timeout, unit);
    }

    public boolean isSettled() {
        return mSettled.getCount() == 0;
    }

    public boolean isResolved() {
        return mResolved;
    }

    public Object getValue() {
        return mValue;
    }

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }
}
