// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * A thread that runs posted work in order, like the JS thread. Work that throws is handed to the
 * exception handler.
 */
public class MessageQueueThread {

    private final ExecutorService mExecutor;
    private final Thread.UncaughtExceptionHandler mExceptionHandler;

    public MessageQueueThread(final String name, Thread.UncaughtExceptionHandler exceptionHandler) {
        mExceptionHandler = exceptionHandler;
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Work posted after quit() is dropped.
     */
    public void runOnQueue(final Runnable runnable) {
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        mExceptionHandler.uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // quit() was called
        }
    }

    public void quit() {
        mExecutor.shutdown();
    }
}
