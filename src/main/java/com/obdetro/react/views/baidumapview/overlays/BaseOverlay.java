package com.obdetro.react.views.baidumapview.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.baidu.mapapi.map.OverlayOptions;

/**
 * A map overlay declared as a view: its props become the Baidu options the map draws it with.
 * The overlay itself is never drawn as a view; a ViewGroup, so that {@link BaseOverlayGroup} can
 * be one too.
 */
public abstract class BaseOverlay extends ViewGroup {

    private String overlayId;
    private OverlayOptions options;

    public BaseOverlay(Context context) {
        super(context);
    }

    public BaseOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The options for the current props, or null when there is nothing to draw yet.
     */
    protected abstract OverlayOptions buildOptions();

    public String getOverlayId() {
        return overlayId;
    }

    public void setOverlayId(String overlayId) {
        this.overlayId = overlayId;
    }

    /**
     * Rebuilds the options from the current props (null when the overlay can't be drawn), for the
     * map view that shows them; that view manager is not part of this project.
     */
    public void refresh() {
        options = buildOptions();
    }

    /**
     * The options the map shows, as built by the last refresh.
     */
    public OverlayOptions getOptions() {
        return options;
    }

    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Children, if any, are placed by React Native's layout, not by the overlay.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
