package com.obdetro.react.views.baidumapview.utils;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Coordinate helpers for map overlays.
 */
public class CoordinateUtils {

    /**
     * Turns a JS array of {latitude, longitude} into Baidu points; null gives an empty list.
     */
    public static List<LatLng> toLatLngList(ReadableArray coordinates) {
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; coordinates != null && i < coordinates.size(); i++) {
            ReadableMap coordinate = coordinates.getMap(i);
            points.add(new LatLng(coordinate.getDouble("latitude"), coordinate.getDouble("longitude")));
        }
        return points;
    }
}
