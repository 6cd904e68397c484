/*
 * Checks that UpdateUtil.downloadApk with an empty URL, given a default NewAppInfo, returns
 * without showing any dialog, progress dialog included.
 */
package com.evsafen.sdk.update;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.evsafen.sdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {

    @Test
    public void anEmptyDownloadUrlShowsNoProgressDialog() {
        SdkTestSupport.freshApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateUtil(activity, new NewAppInfo()).downloadApk("");
        assertNull(ShadowDialog.getLatestDialog());
    }
}
