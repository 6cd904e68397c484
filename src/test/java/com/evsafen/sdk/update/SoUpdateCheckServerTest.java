/*
 * Runs SoUpdateChecker against a local BackendServer with its default data and collects every
 * callback in one synchronized list. With the default parameters, the library is current and
 * onSoInfo gets null. For an unknown pid, onResult gets a failed result with a message. When
 * reading the answer fails, onResult gets null. The test waits on the list's size, because each
 * check sends exactly one callback.
 */
package com.evsafen.sdk.update;

import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;
import com.evsafen.soupdate.SoUpdateChecker;
import com.evsafen.soupdate.model.SoUpdateParam;
import com.evsafen.soupdate.model.SoUpdateResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SoUpdateCheckServerTest {

    @Test
    public void aCurrentLibraryGetsOnSoInfoAndAnUnknownOneOnResult() throws Exception {
        SdkTestSupport.appWithUeLog();
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            // Reading the answer for pid 20998 fails.
            ServerTestSupport.failBodyReadFor("20998");
            // Callbacks come from background threads, so the list is synchronized.
            final List<Object> heard = Collections.synchronizedList(new ArrayList<>());
            SoUpdateChecker.SoUpdateCallback callback = new SoUpdateChecker.SoUpdateCallback() {
                @Override
                public void onSoInfo(SoUpdateResult.SoInfo soInfo) {
                    heard.add("info:" + soInfo);
                }

                @Override
                public void onResult(SoUpdateResult result) {
                    heard.add(result);
                }
            };
            new SoUpdateChecker().checkUpdate(new SoUpdateParam(SoUpdateParam.SO_VID), callback);
            until(() -> heard.size() == 1);
            // The default parameters get onSoInfo with no info, and not onResult.
            assertEquals("info:null", heard.get(0));

            SoUpdateParam unknown = new SoUpdateParam(SoUpdateParam.SO_VID);
            unknown.pid = "20999";
            new SoUpdateChecker().checkUpdate(unknown, callback);
            until(() -> heard.size() == 2);
            SoUpdateResult result = (SoUpdateResult) heard.get(1);
            assertFalse(result.ret);
            // The failure message names the pid that was not known.
            assertEquals("unknown pid 20999", result.msg);
            // The first versionCheck request, made with the default parameters, sent pid 20001.
            assertEquals("20001", server.received("/app/update/versionCheck").get(0).url.queryParameter("pid"));

            unknown.pid = "20998";
            new SoUpdateChecker().checkUpdate(unknown, callback);
            until(() -> heard.size() == 3);
            // Reading the answer for 20998 fails, and onResult gets null.
            assertNull(heard.get(2));
        }
    }
}
