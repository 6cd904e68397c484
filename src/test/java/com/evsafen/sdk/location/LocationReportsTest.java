/*
 * Robolectric tests of location reporting, each starting from SdkTestSupport.appWithUeLog. Failed
 * fixes passed to LocationExceptionLogger end up as entries in the CutAndRollManager buffer, with
 * a type name, a localized message and a source. A GPS fix from the shadow LocationManager becomes
 * LocationFetcher's location string. That string is copied into UELogger's native fields and into
 * the ws_gps header of requests made through HttpClientHolder's client. A fix within a hair of 0,0
 * is stored as exactly zero.
 */
package com.evsafen.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.evsafen.sdk.GpsSdkInitHelper;
import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.cutandroll.CutAndRollManager;
import com.evsafen.sdk.info.LocationFetcher;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.utils.HttpClientHolder;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationReportsTest {

    /**
     * Builds a fix that carries only a location type code, so the tests can feed error codes, or
     * coordinates that need no real fix, to the SDK.
     */
    private static BDLocation failure(int code) {
        BDLocation location = new BDLocation();
        location.setLocType(code);
        return location;
    }

    @Test
    public void failedFixesAreReportedWithTheirMessageFirstFifthAndTenthOnly() throws Exception {
        Application app = SdkTestSupport.appWithUeLog();
        // Seven failures in all, one with code 61 and then six with 63, yet only two entries are
        // expected, the first and the fifth call. That fits a count kept across all types, in
        // which the tenth call is never reached.
        LocationExceptionLogger.logException("test", failure(61));
        for (int i = 0; i < 6; i++) {
            LocationExceptionLogger.logException("test", failure(63));
        }
        // Flushing first makes entries that are still buffered visible to takeLogs.
        CutAndRollManager.getInstance().flush();
        JSONArray logs = CutAndRollManager.getInstance().takeLogs();
        assertEquals(2, logs.length());
        // Entry 0 is the code-61 failure, logged first; its payload is a JSON string nested under
        // native_value, so it is parsed a second time.
        JSONObject info = new JSONObject(logs.getJSONObject(0).getString("native_value"));
        assertEquals("TypeNetWorkException", info.getString("typeName"));
        assertEquals(app.getString(resources.R.string.location_exception_typenetworkexception), info.getString("message"));
        assertEquals("test", info.getString("source"));
    }

    @Test
    public void theLastFixFeedsTheGpsLogFieldAndHeader() throws Exception {
        Application app = SdkTestSupport.appWithUeLog();
        // The fine-location permission and an enabled GPS provider are set before
        // initGpsReporting, so that GPS updates can be requested.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsSdkInitHelper.initGpsReporting(app);
        SdkTestSupport.answerLocally(200, "{}");
        // No fix has arrived yet, so the location string is empty rather than null or zeros.
        assertEquals("", LocationFetcher.getLocationString());

        Robolectric.buildActivity(Activity.class).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.3);
        shadowOf(lm).simulateLocation(fix);
        // Running the main looper delivers the simulated fix to the registered listener.
        shadowOf(Looper.getMainLooper()).idle();

        String gps = LocationFetcher.getLocationString();
        // The string is "longitude,latitude", so index 0 is the longitude.
        String[] lngLat = gps.split(",");
        assertEquals(116.3, Double.parseDouble(lngLat[0]), 0.05);
        // The longitude is within 0.05 of the raw 116.3 but more than 0.001 away, so the stored
        // value has been shifted from the raw fix and is not a copy of it.
        assertNotEquals(116.3, Double.parseDouble(lngLat[0]), 0.001);
        assertEquals(gps, UELogger.getInstance().addNativeFields(new JSONObject()).getString("gps"));
        // Any request through the shared client, to any host, gets the header.
        HttpClientHolder.getClient().newCall(new Request.Builder().url("http://any.example/").build()).execute().close();
        assertEquals(gps, SdkTestSupport.sent.get(0).header("ws_gps"));
    }

    @Test
    public void aFixAtZeroZeroIsKeptAsExactlyZero() {
        SdkTestSupport.appWithUeLog();
        BDLocation near = failure(61);
        // Latitude 1e-7 and longitude -1e-7 both come out as 0.0, and the minus sign is gone too,
        // so the result is never "-0.0".
        near.setLatitude(0.0000001);
        near.setLongitude(-0.0000001);
        LocationFetcher.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).updateLocation(near);
        assertEquals("0.0,0.0", LocationFetcher.getLocationString());
    }
}
