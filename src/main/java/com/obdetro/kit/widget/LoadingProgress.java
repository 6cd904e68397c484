package com.obdetro.kit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The splash screen's loading bar: a horizontal progress from 0 to 100 that is hidden until it
 * animates.
 */
public class LoadingProgress extends ProgressBar {

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
        setVisibility(INVISIBLE);
    }

    public void setAnimating(boolean animating) {
        setVisibility(animating ? VISIBLE : INVISIBLE);
    }

    public void release() {
        setAnimating(false);
    }
}
