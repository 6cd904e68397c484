/*
 * Lets React Native JavaScript, through the module RNXOpenMapManager, list which of four
 * navigation apps are installed and launch one of them with a route. openMapForRoutePlan reads the
 * JavaScript map into a RoutePlan and, for two of the targets, converts its coordinates first. It
 * then hands the plan to the matching openXxx method, which builds a view URI and starts it from
 * the current Activity. Each opener returns an error string or null, and any exception thrown
 * along the way becomes the rejection message. The names reported by getInstalledMaps are the same
 * strings openMapForRoutePlan compares against, ignoring case.
 */
package com.obdetro.react.modules.openmap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;

import java.net.URISyntaxException;

public class OpenMap extends ReactContextBaseJavaModule {

    /**
     * Package ids probed by getInstalledMaps. AUTONAVI_PACKAGE_ID is also pinned on the intent in
     * openAutonaviMap.
     */
    private static String BAIDU_MAP_PACKAGE_ID = "com.baidu.BaiduMap";
    private static String AUTONAVI_PACKAGE_ID = "com.autonavi.minimap";
    private static String GOOGLE_MAP_PACKAGE_ID = "com.google.android.apps.maps";
    private static String QQ_MAP_PACKAGE_ID = "com.tencent.map";

    /**
     * Names reported to JavaScript by getInstalledMaps and matched, ignoring case, against the
     * mapName key in openMapForRoutePlan.
     */
    private static String BAIDU_MAP_NAME = "BaiduMap";
    private static String AUTONAVI_NAME = "AutoNaviMap";
    private static String GOOGLE_MAP_NAME = "GoogleMap";
    private static String QQ_MAP_NAME = "QQMap";

    /**
     * Origin or destination text that stands for the user's current position. Each URI builder
     * compares against it ignoring case and handles it specially instead of treating it as a place
     * name.
     */
    private static String MY_LOCATION = "我的位置";

    /**
     * Values accepted in the type key. Each opener maps them to its own route-mode parameter and
     * has its own fallback for null or unknown values.
     */
    private static String NAVI_MODE_DRIVING = "driving"; //驾车
    private static String NAVI_MODE_WALKING = "walking";//步行
    private static String NAVI_MODE_RIDING = "riding"; //骑车
    private static String NAVI_MODE_TRANSIT = "transit";//公车、地铁

    /**
     * 判断手机是否安装了某个应用
     *
     * @param context     上下文
     * @param packageName 包名
     * @return true：已经安装 false:没有安装
     */
    private boolean isPackageAvailable(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // getApplicationInfo throws NameNotFoundException when no package with that id is
            // installed, and that is the only path to false.
            packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public OpenMap(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXOpenMapManager";
    }

    @ReactMethod
    public void getInstalledMaps(Promise promise) {
        // The checks run in a fixed order, so the resolved array lists installed apps in that
        // order and is empty when none is found.
        WritableArray installedMaps = Arguments.createArray();

        Context context = getReactApplicationContext().getApplicationContext();

        if (isPackageAvailable(context, BAIDU_MAP_PACKAGE_ID)) {
            installedMaps.pushString(BAIDU_MAP_NAME);
        }

        if (isPackageAvailable(context, AUTONAVI_PACKAGE_ID)) {
            installedMaps.pushString(AUTONAVI_NAME);
        }

        if (isPackageAvailable(context, GOOGLE_MAP_PACKAGE_ID)) {
            installedMaps.pushString(GOOGLE_MAP_NAME);
        }

        if (isPackageAvailable(context, QQ_MAP_PACKAGE_ID)) {
            installedMaps.pushString(QQ_MAP_NAME);
        }

        promise.resolve(installedMaps);
    }

    /**
     * A latitude and longitude pair parsed from JavaScript. transformCoordinate rewrites it in
     * place.
     */
    private class Coordinate {

        private double latitude = 0;

        private double longitude = 0;

        Coordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;

        }

        double getLatitude() {
            return latitude;
        }

        double getLongitude() {
            return longitude;
        }

        boolean isValid() {
            // Valid only when both values are strictly positive, so the 0,0 default or any
            // negative value counts as absent wherever isValid is checked.
            return latitude > 0 && longitude > 0;
        }


        /**
         * BD-09经纬度坐标转换成GCJ-02
         *
         */
        private void transformCoordinate() {

            // Subtracts fixed offsets, then recomputes a radius z and an angle theta with small
            // sine and cosine corrections before converting back to longitude and latitude.
            // Because it overwrites the fields, calling it twice would shift the point twice.
            double x = longitude - 0.0065, y = latitude - 0.006;
            double z = Math.sqrt(x * x + y * y) - 2e-05 * Math.sin(y * 52.35987755982988);
            double theta = Math.atan2(y, x) - Math.cos(52.35987755982988 * x) * 3e-06;

            longitude = Math.cos(theta) * z;
            latitude = Math.sin(theta) * z;
        }
    }

    /**
     * A route request built fresh for every openMapForRoutePlan call. Its fields stay null when a
     * key is missing or has the wrong type.
     */
    private class RoutePlan {
        Coordinate originCoor = null;
        String origin = null;
        Coordinate destinationCoor = null;
        String destination = null;
        String mapName = null;

        public String type = null;

        public void populate(ReadableMap readableMap) {
            // Each key is read only when it is present with the expected ReadableType, so a number
            // sent as mapName leaves mapName null.
            if (readableMap.hasKey("mapName") && ReadableType.String == readableMap.getType("mapName")) {
                this.mapName = readableMap.getString("mapName");
            }

            if (readableMap.hasKey("type") && ReadableType.String == readableMap.getType("type")) {
                this.type = readableMap.getString("type");
            }

            if (readableMap.hasKey("origin") && ReadableType.String == readableMap.getType("origin")) {
                this.origin = readableMap.getString("origin");
            }

            if (readableMap.hasKey("originCoor") && ReadableType.Map == readableMap.getType("originCoor")) {
                this.originCoor = parseCoordinate(readableMap.getMap("originCoor"));
            }

            // Destination text and coordinates come from the keys destinaion and destinaionCoor,
            // spelled exactly so, and JavaScript must send those keys.
            if (readableMap.hasKey("destinaion") && ReadableType.String == readableMap.getType("destinaion")) {
                this.destination = readableMap.getString("destinaion");
            }

            if (readableMap.hasKey("destinaionCoor") && ReadableType.Map == readableMap.getType("destinaionCoor")) {
                this.destinationCoor = parseCoordinate(readableMap.getMap("destinaionCoor"));
            }

        }

        private Coordinate parseCoordinate(ReadableMap readableMap) {
            Coordinate coordinate = null;

            try {
                if (readableMap.hasKey("lat") && readableMap.hasKey("lng")) {
                    // lat and lng may each be a number or a numeric string, so {lat: "39.9", lng:
                    // 116.4} gives 39.9, 116.4. A non-numeric string or any other type throws,
                    // which is logged and gives null. A missing key also gives null.
                    double lat = (readableMap.getType("lat") == ReadableType.Number) ? readableMap.getDouble(
                            "lat") : Double.valueOf(readableMap.getString("lat"));
                    double lng = (readableMap.getType("lng") == ReadableType.Number) ? readableMap.getDouble(
                            "lng") : Double.valueOf(readableMap.getString("lng"));

                    coordinate = new Coordinate(lat, lng);
                }

            } catch (Throwable e) {
                Logger.e("evsafen", "convertReadableMapToMap error", e);
            }

            return coordinate;
        }


        /**
         * Converts only coordinates that exist and pass isValid. Invalid ones stay untouched and
         * are later skipped by the isValid checks in the openers.
         */
        private void transformCoordinates() {
            if (originCoor != null && originCoor.isValid()) {
                originCoor.transformCoordinate();
            }

            if (destinationCoor != null && destinationCoor.isValid()) {
                destinationCoor.transformCoordinate();
            }
        }
    }

    @ReactMethod
    public void openMapForRoutePlan(ReadableMap readableMap, Promise promise) {
        String error = null;
        RoutePlan routePlan = new RoutePlan();
        routePlan.populate(readableMap);

        try {
            // A missing mapName throws NullPointerException here, and the catch turns it into a
            // rejection. A name matching none of the four opens nothing and resolves with an empty
            // string. Only the AUTONAVI and Google branches call transformCoordinates, so the
            // other two openers get the coordinates as sent.
            if (routePlan.mapName.equalsIgnoreCase(BAIDU_MAP_NAME)) {
                error = openBaiduMap(routePlan);
            } else if (routePlan.mapName.equalsIgnoreCase(AUTONAVI_NAME)) {
                routePlan.transformCoordinates();
                error = openAutonaviMap(routePlan);
            } else if (routePlan.mapName.equalsIgnoreCase(GOOGLE_MAP_NAME)) {
                routePlan.transformCoordinates();
                error = openGoogleMap(routePlan);
            } else if (routePlan.mapName.equalsIgnoreCase(QQ_MAP_NAME)) {
                error = openQQMap(routePlan);
            }
        } catch (Throwable throwable) {
            // Exceptions from the openers, such as a null current Activity or no app to handle the
            // intent, become the rejection text. When the exception has no message, toString is
            // used instead.
            error = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        }


        if (error != null) {
            // Rejects with code "-1" and the error text. Success resolves with an empty string.
            promise.reject("-1", error);
        } else {
            promise.resolve("");
        }
    }

    @Nullable
    private String openBaiduMap(RoutePlan routePlan) throws URISyntaxException {
        //采用Uri.Builder定义数据
        Uri.Builder builder = new Uri.Builder();
        //Scheme
        builder.scheme("baidumap")
                //Host
                .appendPath("map")
                //Path
                .appendPath("direction");

        // mode is the type string passed through unchanged, or driving when type is absent.
        if (routePlan.type != null) {
            builder.appendQueryParameter("mode", routePlan.type);
        } else {
            builder.appendQueryParameter("mode", NAVI_MODE_DRIVING);
        }

        String loc1 = generateBaiduLocationQueryParameter(routePlan.origin, routePlan.originCoor);
        String loc2 = generateBaiduLocationQueryParameter(routePlan.destination, routePlan.destinationCoor);

        builder.appendQueryParameter("origin", loc1);
        builder.appendQueryParameter("destination", loc2);

        Uri uri = Uri.parse(builder.build().toString().replace("baidumap:/", "baidumap://"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        getReactApplicationContext().getCurrentActivity().startActivity(intent);
        return null;
    }

    private String generateBaiduLocationQueryParameter(String location, Coordinate coordinate) {
        // Takes the first form that matches. Current-position text becomes its canonical casing. A
        // valid coordinate with text becomes latlng:lat,lng|name:text, so 39.9, 116.4 and A give
        // latlng:39.9,116.4|name:A. A coordinate alone becomes lat,lng, and missing text becomes
        // "". Text with an invalid coordinate passes through unchanged.
        if (!TextUtils.isEmpty(location) && MY_LOCATION.equalsIgnoreCase(location)) {
            location = MY_LOCATION;
        } else if (coordinate != null && coordinate.isValid() && !TextUtils.isEmpty(location)) {
            location = "latlng:" + coordinate.getLatitude() + "," + coordinate.getLongitude() + "|name:" + location;
        } else if (coordinate != null && coordinate.isValid()) {
            location = coordinate.getLatitude() + "," + coordinate.getLongitude();
        } else if (TextUtils.isEmpty(location)) {
            location = "";
        }

        return location;
    }

    @Nullable
    private String openAutonaviMap(RoutePlan routePlan) throws URISyntaxException {
        //采用Uri.Builder定义数据
        Uri.Builder builder = new Uri.Builder();
        //Scheme
        builder.scheme("androidamap")
                //Path
                .path("route");


        // A current-position origin sends only sname with that text and leaves out any originCoor.
        // Otherwise the name and a valid coordinate are each added when present.
        if (!TextUtils.isEmpty(routePlan.origin) && MY_LOCATION.equalsIgnoreCase(routePlan.origin)) {
            builder.appendQueryParameter("sname", MY_LOCATION);
        } else {
            if (!TextUtils.isEmpty(routePlan.origin)) {
                builder.appendQueryParameter("sname", routePlan.origin);
            }
            if (routePlan.originCoor != null && routePlan.originCoor.isValid()) {
                builder.appendQueryParameter("slat", Double.valueOf(routePlan.originCoor.getLatitude()).toString());
                builder.appendQueryParameter("slon", Double.valueOf(routePlan.originCoor.getLongitude()).toString());
            }
        }

        if (!TextUtils.isEmpty(routePlan.destination)) {
            builder.appendQueryParameter("dname", routePlan.destination);
        }
        if (routePlan.destinationCoor != null && routePlan.destinationCoor.isValid()) {
            builder.appendQueryParameter("dlat", Double.valueOf(routePlan.destinationCoor.getLatitude()).toString());
            builder.appendQueryParameter("dlon", Double.valueOf(routePlan.destinationCoor.getLongitude()).toString());
        }

        // type maps to t as walking 2, transit 1 and riding 3. Anything else, including null,
        // gives 0.
        if (NAVI_MODE_WALKING.equalsIgnoreCase(routePlan.type)) {
            builder.appendQueryParameter("t", "2");
        } else if (NAVI_MODE_TRANSIT.equalsIgnoreCase(routePlan.type)) {
            builder.appendQueryParameter("t", "1");
        } else if (NAVI_MODE_RIDING.equalsIgnoreCase(routePlan.type)) {
            builder.appendQueryParameter("t", "3");
        } else {//驾车
            builder.appendQueryParameter("t", "0");
        }

        builder.appendQueryParameter("dev", "0");

        Uri uri = Uri.parse(builder.build().toString().replace("androidamap:/", "androidamap://"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(AUTONAVI_PACKAGE_ID);

        getReactApplicationContext().getCurrentActivity().startActivity(intent);
        return null;
    }

    @Nullable
    private String openGoogleMap(RoutePlan routePlan) throws URISyntaxException {
        String saddr = generateGoogleLocationQueryParameter(routePlan.origin, routePlan.originCoor);
        String daddr = generateGoogleLocationQueryParameter(routePlan.destination, routePlan.destinationCoor);

        //采用Uri.Builder定义数据
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .authority("maps.google.com")
                .appendPath("maps")
                .appendQueryParameter("saddr", saddr)
                .appendQueryParameter("daddr", daddr);

        // Walking sends mode=w while the other types send directionsmode. A null or unknown type
        // falls through to driving.
        if (NAVI_MODE_WALKING.equalsIgnoreCase(routePlan.type)) {
            builder.appendQueryParameter("mode", "w");
        } else if (NAVI_MODE_TRANSIT.equalsIgnoreCase(routePlan.type)) {
            builder.appendQueryParameter("directionsmode", "transit");
        } else if (NAVI_MODE_RIDING.equalsIgnoreCase(routePlan.type)) {
            builder.appendQueryParameter("directionsmode", "bicycling");
        } else { //NAVI_MODE_DRIVING
            builder.appendQueryParameter("directionsmode", "driving");
        }

        Uri uri = builder.build();

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getReactApplicationContext().getCurrentActivity().startActivity(intent);
        return null;
    }

    private String generateGoogleLocationQueryParameter(String location, Coordinate coordinate) {
        String loc = "";
        // Current position gives an empty string. Otherwise a valid coordinate wins over the text,
        // and text has its spaces replaced by plus signs, so "Main St" becomes "Main+St" before
        // appendQueryParameter encodes it.
        if (!TextUtils.isEmpty(location) && MY_LOCATION.equalsIgnoreCase(location)) {
            loc = "";
        } else if (coordinate != null && coordinate.isValid()) {
            loc = coordinate.getLatitude() + "," + coordinate.getLongitude();
        } else if (!TextUtils.isEmpty(location)) {
            loc = location.replace(' ', '+');
        }

        return loc;
    }

    private String openQQMap(RoutePlan routePlan) {
        // Here coordinates are sent whenever present, without the isValid check or conversion. A
        // current-position or absent origin is sent as an empty from, an absent destination as an
        // empty to.
        String saddr = routePlan.origin == null || MY_LOCATION.equalsIgnoreCase(routePlan.origin) ? "" : routePlan.origin;
        String daddr = routePlan.destination == null ? "" : routePlan.destination;

        String fromcoord = "";
        String tocoord = "";
        if (routePlan.originCoor != null) {
            fromcoord = routePlan.originCoor.getLatitude() + "," + routePlan.originCoor.getLongitude();
        }

        if (routePlan.destinationCoor != null) {
            tocoord = routePlan.destinationCoor.getLatitude() + "," + routePlan.destinationCoor.getLongitude();
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("qqmap")
                //Host
                .authority("map")
                //Path
                .appendPath("routeplan");

        builder.appendQueryParameter("from", saddr);
        builder.appendQueryParameter("fromcoord", fromcoord);
        builder.appendQueryParameter("to", daddr);
        builder.appendQueryParameter("tocoord", tocoord);
        // referer carries this app's package name, read through AppContextHolder.
        builder.appendQueryParameter("referer", AppContextHolder.getContext().getApplicationInfo().packageName);

        // type is added only for the four known modes. A null or unknown type sends no type
        // parameter at all.
        if (NAVI_MODE_DRIVING.equalsIgnoreCase(routePlan.type)) {
            builder.appendQueryParameter("type", "drive");
        } else if (NAVI_MODE_WALKING.equalsIgnoreCase(routePlan.type)) {
            builder.appendQueryParameter("type", "walk");
        } else if (NAVI_MODE_TRANSIT.equalsIgnoreCase(routePlan.type)) {
            builder.appendQueryParameter("type", "bus");
        } else if (NAVI_MODE_RIDING.equalsIgnoreCase(routePlan.type)) {
            builder.appendQueryParameter("type", "bike");
        }

        Uri uri = builder.build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getReactApplicationContext().getCurrentActivity().startActivity(intent);
        return null;
    }


}
