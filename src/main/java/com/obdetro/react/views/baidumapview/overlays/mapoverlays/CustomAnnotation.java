/*
 * Turns a single React child view into a map marker image. buildMarkerOptions needs a coordinate
 * and exactly one child that has already been measured. It puts this group, sized to that child,
 * into a temporary LinearLayout, renders it to a bitmap with BitmapDescriptorFactory.fromView, and
 * removes it again. The marker carries a Bundle with the overlay id and type, a z-index and an
 * optional grow animation. getHash joins coordinate, id and z-index into one string.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.overlays.BaseOverlayGroup;
import com.evsafen.sdk.utils.Logger;

public class CustomAnnotation extends BaseOverlayGroup {
    private static String TAG = "MapCustomAnnotation";

    private LatLng coordinate;
    private String type;
    private String animationType;

    /**
     * The default 1 is also the threshold in getHash, where only values above 1 add a Z part.
     */
    private int zIndex = 1;
    /**
     * Overwritten on every build with the child's measured size.
     */
    private int childWidth;
    private int childHeight;

    public CustomAnnotation(Context context) {
        super(context);
    }

    public CustomAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAnnotation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MarkerOptions buildMarkerOptions() {
        if (coordinate == null) {
            return null;
        }
        Logger.debug(TAG, "{latitude:" + coordinate.latitude + ",longitude:" + coordinate.longitude + "}");
        Bundle bundle = new Bundle();
        // type is stored only when an id exists, so a marker without an id carries an empty
        // bundle.
        if (getOverlayId() != null) {
            bundle.putString("id", getOverlayId());
            bundle.putString("type", this.type);
        }

        View child = null;
        // Zero children and several children both return null. The group must hold exactly one
        // child.
        if (getChildCount() != 1) {
            Logger.debug(TAG, "CustomAnnotation can only have one child,but you have:" + getChildCount());
            return null;
        } else {
            child = getChildAt(0);
        }

        childWidth = child.getMeasuredWidth();
        childHeight = child.getMeasuredHeight();
        // Before measurement the child reports 0 by 0, so no marker is built until it has been
        // measured.
        if (childWidth <= 0 || childHeight <= 0) {
            Logger.debug(TAG, "mChildWidth or mChildHeight invalid");
            return null;
        }

        Logger.debug(TAG, "{mChildWidth:" + childWidth + ",mChildHeight:" + childHeight + "}");
        MarkerOptions markerOptions = null;
        // This group takes the child's size and is briefly placed in a fresh LinearLayout, so
        // fromView renders it at that size.
        LinearLayout viewGroup = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(childWidth, childHeight);
        viewGroup.setLayoutParams(lp);
        this.setLayoutParams(new LinearLayout.LayoutParams(childWidth, childHeight));
        // addView throws IllegalStateException if this view already has a parent, so it must be
        // unparented when the build runs.
        viewGroup.addView(this);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(viewGroup);
        // Detached right after rendering, so this view is not left inside the temporary layout.
        viewGroup.removeView(this);
        if (bitmapDescriptor == null) {
            Logger.debug(TAG, "BitmapDescriptor is null ");
            return null;
        }

        markerOptions = new MarkerOptions()
                .position(coordinate)
                .icon(bitmapDescriptor)
                .zIndex(zIndex)
                .extraInfo(bundle);
        // Any non-empty animationType selects the grow animation; the string itself is not
        // inspected.
        if(!TextUtils.isEmpty(animationType)){
            markerOptions.animateType(MarkerOptions.MarkerAnimateType.grow);
        }

        return markerOptions;
    }

    /**
     * Example: coordinate (31.2, 121.5), id "a" and zIndex 3 give "LAT31.2LNG121.5aZ3". Type and
     * child content are not part of the hash.
     */
    public String getHash() {
        String hash = "";
        if (coordinate != null) {
            hash += ("LAT" + coordinate.latitude + "LNG" + coordinate.longitude);
        }
        if (!TextUtils.isEmpty(getOverlayId())) {
            hash += getOverlayId();
        }

        if (zIndex > 1) {
            hash += ("Z" + zIndex);
        }

        return hash;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public OverlayOptions buildOptions() {
        return buildMarkerOptions();
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    @Override
    public int dpToPx(int dp) {
        // Scales by horizontal physical dpi over the 160 baseline rather than by density. On a
        // screen with 320 xdpi, 10 dp becomes 20 px.
        return Math.round(getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public void setAnimationType(String type){
        animationType = type;
    }
}
