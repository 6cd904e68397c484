/*
 * Builds options for a filled polygon. setCoordinates turns a React array into a LatLng list
 * through CoordinateUtils, and the style setters store stroke and fill values. buildPolygonOptions
 * applies each opacity to its own color and passes the whole point list to Baidu PolygonOptions.
 * buildOptions delegates to it.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;
import com.obdetro.react.views.baidumapview.utils.CoordinateUtils;
import com.obdetro.react.views.baidumapview.overlays.BaseOverlay;
import com.evsafen.sdk.utils.Logger;

import java.util.List;

public class PolygonOverlay extends BaseOverlay {

    private List<LatLng> points;

    private int strokeWidth = 1;
    private int strokeColor = 16777215; // 白色
    private double strokeOpacity = 1;
    private int fillColor = 0;
    private double fillOpacity = 1;

    public PolygonOverlay(Context context) {
        super(context);
    }

    public PolygonOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolygonOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置坐标
     */
    public void setCoordinates(ReadableArray coordinates) {
        // Replaces the whole list. Unlike PolylineOverlay, it does not call refresh here.
        this.points = CoordinateUtils.toLatLngList(coordinates);
    }

    /**
     * 设置边框颜色值
     */
    public void setStrokeColor(String strokeColor) {
        // Color.parseColor throws IllegalArgumentException on an unparsable string, and the
        // previous color is kept.
        this.strokeColor = Color.parseColor(strokeColor);
    }

    /**
     * 设置填充色的颜色值
     */
    public void setFillColor(String fillColor) {
        // Same parsing rule as the stroke color. A failed parse leaves the earlier fill value in
        // place.
        this.fillColor = Color.parseColor(fillColor);
    }

    /**
     * 设置边框透明度
     */
    public void setStrokeOpacity(double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    /**
     * 设置填充的透明度
     */
    public void setFillOpacity(double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    /**
     * 设置边框宽度
     */
    public void setStrokeWidth(int strokeWidth) {
        // Stored as given, with no dp conversion, unlike the polyline width.
        this.strokeWidth = strokeWidth;
    }

    @Override
    public OverlayOptions buildOptions() {
        return buildPolygonOptions();
    }

    public PolygonOptions buildPolygonOptions() {
        // Three or more points are accepted; fewer return null and nothing is drawn.
        if (this.points == null || this.points.size() < 3) {
            Logger.e("MapPolygon", "MapPolygon must have more than three points");
            return null;
        }

        // Each opacity goes to its own color, so fill and border can differ in transparency.
        final int _strokeColor = ColorUtils.applyOpacity(strokeOpacity, strokeColor);
        Stroke stroke = new Stroke(strokeWidth, _strokeColor);
        final int _fillColor = ColorUtils.applyOpacity(fillOpacity, fillColor);

        // The list goes in as it is, without the first point repeated at the end. Four points give
        // a four-sided shape.
        PolygonOptions polygonOptions = new PolygonOptions()
                .points(this.points)
                .fillColor(_fillColor).
                        stroke(stroke);

        return polygonOptions;
    }
}
