/*
 * Calls private methods of DeviceInfoHelper by reflection to check two rules. Once a gid is saved,
 * collectDeviceInfo sets the gid and leaves unchanged device fields null. upload clears the
 * uploading flag even when the server reply is not JSON.
 */
package com.evsafen.sdk.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.bean.request.GidParam;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoHelperTest {

    /**
     * A null type looks up and invokes the no-argument overload; otherwise the one-parameter
     * method with exactly that type, since getDeclaredMethod matches parameter types exactly.
     */
    private static Object call(DeviceInfoHelper helper, String name, Class<?> type, Object arg) throws Exception {
        Method m = type == null ? DeviceInfoHelper.class.getDeclaredMethod(name) : DeviceInfoHelper.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return type == null ? m.invoke(helper) : m.invoke(helper, arg);
    }

    @Test
    public void withAGidOnlyChangedFieldsAreSentAgain() throws Exception {
        Application app = SdkTestSupport.freshApp();
        DeviceInfoHelper helper = DeviceInfoHelper.getInstance(app);
        // With no gid stored yet, the full device info is collected, including the model.
        GidParam first = (GidParam) call(helper, "collectDeviceInfo", null, null);
        assertEquals(android.os.Build.MODEL, first.deviceModel);

        GidHelper.getInstance(app).saveGid("g1");
        GidParam second = (GidParam) call(helper, "collectDeviceInfo", null, null);
        assertEquals("g1", second.gid);
        // After a gid is saved, fields that match the earlier collection come back null and only
        // the gid is set.
        assertNull(second.deviceModel);
        assertNull(second.abi);
    }

    @Test
    public void aReplyThatIsNoJsonStillFreesTheUploader() throws Exception {
        Application app = SdkTestSupport.freshApp();
        // Makes the next request get status 200 with an HTML body, so upload's JSON parse of the
        // reply fails.
        SdkTestSupport.answerLocally(200, "<html>busy</html>");
        DeviceInfoHelper helper = DeviceInfoHelper.getInstance(app);
        Field uploading = DeviceInfoHelper.class.getDeclaredField("uploading");
        uploading.setAccessible(true);
        AtomicBoolean flag = (AtomicBoolean) uploading.get(helper);
        // Set by hand, as the caller does before calling upload, so the test can watch upload
        // clear it.
        flag.set(true);

        call(helper, "upload", GidParam.class, new GidParam());
        // upload finishes on another thread, so the test polls every 20 ms for up to 5 s. If the
        // flag is still set at the deadline, the assertion below fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (flag.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(flag.get());
    }
}
