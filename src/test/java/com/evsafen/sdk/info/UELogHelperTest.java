package com.evsafen.sdk.info;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Handler;

import com.evsafen.sdk.SdkTestSupport;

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
                result.set(e);
            }
        });
        worker.start();
        worker.join();
        assertNotNull(((Handler) result.get()).getLooper());
    }
}
