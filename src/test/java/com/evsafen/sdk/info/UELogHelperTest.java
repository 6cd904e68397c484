/*
 * Runs two checks on UELogHelper. getHandler, called from a thread with no Looper, must return a
 * handler bound to a looper. The private static formatTime, called from four threads at once, must
 * match a per-thread SimpleDateFormat using "yyyy-MM-dd HH:mm:ss.SSS" on every call.
 */
package com.evsafen.sdk.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Handler;

import com.evsafen.sdk.SdkTestSupport;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UELogHelperTest {

    @Test
    public void theHandlerIsUsableFromAThreadWithoutALooper() throws Exception {
        Application app = SdkTestSupport.appWithUeLog();
        final AtomicReference<Object> result = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                result.set(UELogHelper.getInstance(app).getHandler());
            } catch (RuntimeException e) {
                // Stored so the failure surfaces in the test thread: the cast to Handler below
                // then fails instead of the error dying with the worker.
                result.set(e);
            }
        });
        worker.start();
        worker.join();
        assertNotNull(((Handler) result.get()).getLooper());
    }

    @Test
    public void clientTimesFormattedOnSeveralThreadsAtOnceAreEachRight() throws Exception {
        final Method formatTime = UELogHelper.class.getDeclaredMethod("formatTime", long.class);
        formatTime.setAccessible(true);
        final AtomicReference<String> wrong = new AtomicReference<>();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Thread bases lie 400 days apart (86,400,000 ms per day times 400), so each thread
            // formats different dates and any shared formatter state shows as wrong text.
            final long base = 1700000000000L + t * 86400000L * 400;
            threads[t] = new Thread(() -> {
                SimpleDateFormat own = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                // Each thread stops as soon as any thread has recorded a mismatch.
                for (int i = 0; i < 20000 && wrong.get() == null; i++) {
                    // A 1001 ms step changes both the seconds and the milliseconds on every call.
                    long time = base + i * 1001L;
                    try {
                        String text = (String) formatTime.invoke(null, time);
                        // Each thread has its own formatter, not shared with the others, so it
                        // gives the correct text to compare against.
                        if (!own.format(new Date(time)).equals(text)) {
                            wrong.set(text);
                        }
                    } catch (Exception e) {
                        wrong.set(e.toString());
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(null, wrong.get());
    }
}
