package com.obdetro.react.views.baidumapview.utils;

/**
 * Colour helpers for map overlays.
 */
public class ColorUtils {

    /**
     * The colour with its alpha replaced by the opacity (0 to 1, clamped): 0.5 on 0x00FFFFFF gives
     * 0x80FFFFFF.
     */
    public static int applyOpacity(double opacity, int color) {
        long alpha = Math.round(Math.max(0, Math.min(1, opacity)) * 255);
        return (int) (alpha << 24) | (color & 0x00FFFFFF);
    }
}
