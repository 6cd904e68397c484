/*
 * Checks the map-opening module of the running app: which map apps it finds installed, and the
 * VIEW intent it starts for a route plan in each of the four supported apps. Each plan is a map
 * built by plan and passed through route. Its intent is then taken off the application's queue of
 * started activities, so each open consumes one intent and later checks see only newer ones.
 * Coordinates go in as lat and lng maps, and depending on the target app they pass through
 * unchanged or shifted, as the expected values show.
 */
package com.obdetro.react.modules.openmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * RNXOpenMapManager of the running app: the installed map apps, and a route plan handed to each
 * of the four as a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenMapTest {

    /**
     * Set at the start of the test, and then used by route, openIntent and open for every plan.
     */
    private OpenMap module;

    @Test
    public void listsMapAppsAndOpensRoutePlans() {
        ReactContext context = StartApp.reactContext();
        module = context.getNativeModule(OpenMap.class);
        // Only these two packages are installed in the package manager, so only two names come
        // back.
        install("com.baidu.BaiduMap");
        install("com.tencent.map");
        PromiseImpl maps = new PromiseImpl();
        module.getInstalledMaps(maps);
        assertEquals("[BaiduMap, QQMap]", maps.getValue().toString());

        // Baidu: BD-09 coordinates as given, numeric strings accepted
        Uri baidu = open(plan("baidumap", "walking", "我的位置", null, "Station", coor("39.915", 116.404)));
        // The origin text is percent-encoded as UTF-8. The destination joins latlng and name with
        // colons, a comma and a bar, all escaped.
        assertEquals("baidumap://map/direction?mode=walking&origin=%E6%88%91%E7%9A%84%E4%BD%8D%E7%BD%AE"
                + "&destination=latlng%3A39.915%2C116.404%7Cname%3AStation", baidu.toString());

        // AutoNavi: converted to GCJ-02, restricted to its package
        Intent amap = openIntent(plan("AutoNaviMap", "transit", "Home", coor(39.915, 116.404), null, null));
        assertEquals("com.autonavi.minimap", amap.getPackage());
        Uri amapUri = amap.getData();
        assertEquals("androidamap", amapUri.getScheme());
        assertEquals("Home", amapUri.getQueryParameter("sname"));
        // The input 39.915, 116.404 comes out as about 39.909, 116.397, so the coordinates are
        // shifted before they reach AutoNavi.
        assertEquals(39.909, Double.parseDouble(amapUri.getQueryParameter("slat")), 0.001);
        assertEquals(116.397, Double.parseDouble(amapUri.getQueryParameter("slon")), 0.001);
        // The plan type transit becomes t=1.
        assertEquals("1", amapUri.getQueryParameter("t"));

        Uri google = open(plan("GoogleMap", "riding", "Main Street", null, null, coor(39.915, 116.404)));
        // The space in the origin name arrives as a plus sign in the query value.
        assertEquals("Main+Street", google.getQueryParameter("saddr"));
        String[] daddr = google.getQueryParameter("daddr").split(",");
        assertEquals(39.909, Double.parseDouble(daddr[0]), 0.001);
        assertEquals(116.397, Double.parseDouble(daddr[1]), 0.001);
        // The plan type riding maps to Google's bicycling mode.
        assertEquals("bicycling", google.getQueryParameter("directionsmode"));

        // QQ: unconverted coordinates; absent names are empty, not "null"
        Uri qq = open(plan("QQMap", "driving", null, coor(39.915, 116.404), null, coor(40.0, 116.5)));
        assertEquals("qqmap://map/routeplan?from=&fromcoord=39.915%2C116.404&to=&tocoord=40.0%2C116.5"
                + "&referer=com.evsafen.standardwormpex&type=drive", qq.toString());

        // An unrecognised map name still resolves the promise, but no activity is started.
        PromiseImpl unknown = route(plan("BingMap", null, "A", null, "B", null));
        assertTrue(unknown.isResolved());
        assertNull(nextStarted());

        // no mapName: nothing opened, rejected with the failure's text
        PromiseImpl noName = route(plan(null, null, "A", null, "B", null));
        assertFalse(noName.isResolved());
        assertEquals("-1", noName.getCode());
        assertTrue(noName.getMessage().length() > 0);
        assertNull(nextStarted());
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * A String is stored as a string and anything else is cast to Double, so callers must pass
     * 39.915 or "39.915"; an Integer would fail the cast.
     */
    private static WritableMap coor(Object lat, Object lng) {
        WritableMap map = Arguments.createMap();
        put(map, "lat", lat);
        put(map, "lng", lng);
        return map;
    }

    private static void put(WritableMap map, String key, Object value) {
        if (value instanceof String) {
            map.putString(key, (String) value);
        } else {
            map.putDouble(key, (Double) value);
        }
    }

    /**
     * A null argument leaves its key out of the map, so the module sees an absent key rather than
     * a null value. The destination keys are destinaion and destinaionCoor, the keys the module
     * reads, as the Baidu and QQ URIs show.
     */
    private static WritableMap plan(String mapName, String type, String origin, WritableMap originCoor,
                                    String destination, WritableMap destinationCoor) {
        WritableMap map = Arguments.createMap();
        if (mapName != null) {
            map.putString("mapName", mapName);
        }
        if (type != null) {
            map.putString("type", type);
        }
        if (origin != null) {
            map.putString("origin", origin);
        }
        if (originCoor != null) {
            map.putMap("originCoor", originCoor);
        }
        if (destination != null) {
            map.putString("destinaion", destination);
        }
        if (destinationCoor != null) {
            map.putMap("destinaionCoor", destinationCoor);
        }
        return map;
    }

    private PromiseImpl route(WritableMap plan) {
        PromiseImpl promise = new PromiseImpl();
        module.openMapForRoutePlan(plan, promise);
        return promise;
    }

    /**
     * Fails the test unless the promise resolved and a VIEW intent was started. The intent is
     * removed from the queue.
     */
    private Intent openIntent(WritableMap plan) {
        PromiseImpl promise = route(plan);
        assertTrue(promise.isResolved());
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    private Uri open(WritableMap plan) {
        return openIntent(plan).getData();
    }

    /**
     * Returns null once the queue of started activities is empty, which the negative cases rely
     * on.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
