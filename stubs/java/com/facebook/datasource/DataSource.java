// Stand-in for Fresco's DataSource: the pending or finished result of one image fetch.
package com.facebook.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the result of a fetch once; d() = getResult(), h() = close(). Subscribers run when the
 * fetch ends, on the fetching thread, after the result is readable.
 */
public class DataSource<T> {
    private T result;
    private Throwable failure;
    private boolean finished;
    private boolean closed;
    private final List<Runnable> subscribers = new ArrayList<>();

    /** The result, or null while the fetch runs, after it failed or once closed. */
    public synchronized T d() {
        return closed ? null : result;
    }

    /** Drops the result; returns false if it was already closed. */
    public synchronized boolean h() {
        boolean wasOpen = !closed;
        closed = true;
        result = null;
        return wasOpen;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized Throwable getFailureCause() {
        return failure;
    }

    /** Runs the subscriber when the fetch ends, at once if it has ended. */
    public void subscribe(Runnable subscriber) {
        synchronized (this) {
            if (!finished) {
                subscribers.add(subscriber);
                return;
            }
        }
        subscriber.run();
    }

    public void setResult(T value) {
        finish(value, null);
    }

    public void setFailure(Throwable cause) {
        finish(null, cause);
    }

    private void finish(T value, Throwable cause) {
        List<Runnable> toRun;
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            result = closed ? null : value;
            failure = cause;
            toRun = new ArrayList<>(subscribers);
            subscribers.clear();
        }
        for (Runnable subscriber : toRun) {
            subscriber.run();
        }
    }
}
