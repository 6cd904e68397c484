/*
 * Builds options for a line through a list of coordinates. setCoordinates converts a React array
 * into LatLng points and calls refresh. The style setters only store values. buildPolylineOptions
 * applies the opacity to the line color and passes points, width and the dash flag to Baidu
 * PolylineOptions. buildOptions delegates to it.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;
import com.obdetro.react.views.baidumapview.utils.CoordinateUtils;
import com.obdetro.react.views.baidumapview.overlays.BaseOverlay;
import com.evsafen.sdk.utils.Logger;

import java.util.List;

public class PolylineOverlay extends BaseOverlay {

    private List<LatLng> points;

    /**
     * The default 5 is used as is, while setStrokeWidth converts its argument with dpToPx.
     */
    private int width = 5;
    private int color = 16777215; // 白色
    private double opacity = 1;
    private boolean lineDash = false;

    private int fillColor = 0;
    private double fillOpacity = 1;

    public PolylineOverlay(Context context) {
        super(context);
    }

    public PolylineOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolylineOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置坐标
     */
    public void setCoordinates(ReadableArray coordinates) {
        this.points = CoordinateUtils.toLatLngList(coordinates);
        // Only this setter calls refresh. The style setters just store values and take effect at
        // the next build.
        this.refresh();
    }

    /**
     * 设置线条的颜色值
     */
    public void setStrokeColor(String strokeColor) {
        // Color.parseColor throws IllegalArgumentException on an unparsable string, and the
        // previous color is kept.
        this.color = Color.parseColor(strokeColor);
    }

    /**
     * 设置填充色的颜色值
     */
    public void setFillColor(String fillColor) {
        this.fillColor = Color.parseColor(fillColor);
    }

    /**
     * 设置线条的透明度
     */
    public void setStrokeOpacity(double strokeOpacity) {
        this.opacity = strokeOpacity;
    }

    /**
     * 设置填充色透明度
     */
    public void setFillOpacity(double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    /**
     * 设置线条的宽度
     */
    public void setStrokeWidth(int strokeWidth) {
        // The value passes through dpToPx, so 2 dp at a density of 3.0 would be 6 px if the
        // inherited method scales by density.
        this.width = dpToPx(strokeWidth);
    }

    /**
     * 设置是否为虚线
     */
    public void setIsLineDash(boolean isLineDash) {
        this.lineDash = isLineDash;
    }

    @Override
    public OverlayOptions buildOptions() {
        return buildPolylineOptions();
    }

    public PolylineOptions buildPolylineOptions() {
        // Two points are enough. A single point, an empty list or null returns null and nothing is
        // drawn.
        if (this.points == null || this.points.size() < 2) {
            Logger.e("MapPolyline", "MapPolyline must have more than two points");
            return null;
        }

        // The opacity is merged at build time, so the opacity and color setters may run in either
        // order.
        final int _strokeColor = ColorUtils.applyOpacity(opacity, color);
        // lineDash goes to dottedLine, so true draws a dotted line and the default false draws a
        // solid one.
        PolylineOptions polylineOptions = new PolylineOptions()
                .points(this.points)
                .color(_strokeColor)
                .width(this.width)
                .dottedLine(lineDash);

        return polylineOptions;
    }
}
