/*
 * Builds options for an arc map overlay. The setters store the stroke color, width, opacity and a
 * point list. buildOptions combines them into Baidu ArcOptions when the base overlay asks for
 * options. Only the first three points shape the arc, and a list with fewer than three yields
 * null, so no arc is built.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.baidu.mapapi.map.ArcOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;
import com.obdetro.react.views.baidumapview.overlays.BaseOverlay;
import com.evsafen.sdk.utils.Logger;

import java.util.List;

public class ArcOverlay extends BaseOverlay {

    private List<LatLng> points;

    private int strokeColor = 16777215; // 白色
    private int strokeWidth = 1;
    private double strokeOpacity = 1;

    public ArcOverlay(Context context) {
        super(context);
    }

    public ArcOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置线条的颜色值
     */
    public void setStrokeColor(String strokeColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and the
        // assignment is then skipped, so the previous color stays.
        this.strokeColor = Color.parseColor(strokeColor);
    }

    /**
     * 设置线条的宽度
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * 设置线条的透明度
     */
    public void setStrokeOpacity(double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    /**
     * 设置圆弧上的三个点
     */
    public void setCoordinates(List<LatLng> points) {
        this.points = points;
    }

    @Override
    protected OverlayOptions buildOptions() {
        if (this.points == null || this.points.size() < 3) {
            Logger.e("MapArc", "MapArc must have three points");
            return null;
        }

        // Opacity is merged into the color only here at build time, so setStrokeOpacity and
        // setStrokeColor may be called in either order.
        final int _strokeColor = ColorUtils.applyOpacity(strokeOpacity, strokeColor);

        // Points 0, 1 and 2 go to ArcOptions in list order. For a list of five points, the last
        // two are ignored.
        ArcOptions arcOptions = new ArcOptions()
                .color(_strokeColor)
                .width(this.strokeWidth)
                .points(this.points.get(0),this.points.get(1),this.points.get(2));

        return arcOptions;
    }

}
