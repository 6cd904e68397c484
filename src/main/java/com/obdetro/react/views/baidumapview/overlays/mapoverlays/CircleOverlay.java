/*
 * Builds options for a circle overlay from a center, a radius and separate stroke and fill styles.
 * The setters only store values. buildOptions delegates to buildCircleOptions, which applies each
 * opacity to its own color and assembles Baidu CircleOptions. Center and radius are passed through
 * without checks, so the default radius of 0 reaches the options if setRadius was never called.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;
import com.obdetro.react.views.baidumapview.overlays.BaseOverlay;

public class CircleOverlay extends BaseOverlay {

    private LatLng center;
    private int radius;
    private int strokeWidth = 1;
    private int strokeColor = 16777215; // 白色
    private double strokeOpacity = 1;
    private int fillColor = 0;
    private double fillOpacity = 1;

    public CircleOverlay(Context context) {
        super(context);
    }

    public CircleOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置圆心坐标
     */
    public void setCenter(LatLng center) {
        this.center = center;
    }

    /**
     * 设置圆的半径
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * 设置边框颜色值
     */
    public void setStrokeColor(String strokeColor) {
        // Color.parseColor throws IllegalArgumentException on an unparsable string, and the
        // previous stroke color is kept.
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
        this.strokeWidth = strokeWidth;
    }

    @Override
    public OverlayOptions buildOptions() {
        return buildCircleOptions();
    }

    /**
     * Returns the concrete CircleOptions type, while buildOptions widens the same result to
     * OverlayOptions.
     */
    public CircleOptions buildCircleOptions() {
        // Stroke and fill get their opacities separately, so a faint fill can sit inside a fully
        // opaque border.
        final int _strokeColor = ColorUtils.applyOpacity(strokeOpacity, strokeColor);
        // The width goes to Stroke exactly as set, with no dp conversion in this class.
        Stroke stroke = new Stroke(strokeWidth, _strokeColor);
        final int _fillColor = ColorUtils.applyOpacity(fillOpacity, fillColor);
        CircleOptions ooCircle = new CircleOptions().fillColor(_fillColor)
                .stroke(stroke).center(center).radius(radius);

        return ooCircle;
    }
}
