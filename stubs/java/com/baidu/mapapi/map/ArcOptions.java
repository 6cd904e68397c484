// Stand-in for the Baidu map SDK's ArcOptions: holds an arc's three points, colour and width.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * An arc through a start, a middle and an end point, with ARGB colour and width in pixels.
 */
public final class ArcOptions extends OverlayOptions {
    private int color = 0xFF000000;
    private int width = 5;
    private LatLng startPoint;
    private LatLng middlePoint;
    private LatLng endPoint;

    public ArcOptions color(int color) {
        this.color = color;
        return this;
    }

    public ArcOptions width(int width) {
        this.width = width;
        return this;
    }

    public ArcOptions points(LatLng start, LatLng middle, LatLng end) {
        this.startPoint = start;
        this.middlePoint = middle;
        this.endPoint = end;
        return this;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public LatLng getStartPoint() {
        return startPoint;
    }

    public LatLng getMiddlePoint() {
        return middlePoint;
    }

    public LatLng getEndPoint() {
        return endPoint;
    }
}
