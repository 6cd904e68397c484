// Stand-in for the Baidu map SDK's Stroke: the outline width and colour of a circle or polygon.
package com.baidu.mapapi.map;

/**
 * Outline of an overlay: width in pixels and ARGB colour.
 */
public final class Stroke {
    public final int strokeWidth;
    public final int color;

    public Stroke(int width, int color) {
        this.strokeWidth = width;
        this.color = color;
    }
}
