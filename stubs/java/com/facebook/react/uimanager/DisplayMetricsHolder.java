// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.uimanager;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The screen's display metrics.
 */
public class DisplayMetricsHolder {

    /**
     * Never null: a copy of the system's display metrics.
     */
    public static DisplayMetrics getScreenDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setTo(Resources.getSystem().getDisplayMetrics());
        return metrics;
    }
}
