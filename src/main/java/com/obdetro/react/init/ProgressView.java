package com.obdetro.react.init;

import android.content.Context;

/**
 * The progress shown while a React project loads.
 */
public interface ProgressView {
    void show(Context context);

    void dismiss();
}
