/*
 * Provides one Handler on the main looper and one on a background HandlerThread started when the
 * class loads, plus a helper that starts a new named thread for each call. Every task posted to
 * the background Handler runs in order on that single thread.
 */
package com.evsafen.sdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Handler backgroundHandler;
    private static int threadCounter;

    static {
        HandlerThread handlerThread = new HandlerThread("ShadowThread");
        // The thread must be started before getLooper, because getLooper returns the looper only
        // for a running thread, waiting until it is ready.
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
        threadCounter = 1;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    public static void runInNewThread(Runnable runnable) {
        // The post-increment gives names SpeedThread1, SpeedThread2 and so on, starting from the
        // value 1 set at class load.
        Thread thread = new Thread(runnable, "SpeedThread" + threadCounter++);
        thread.start();
    }

}
