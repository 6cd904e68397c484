/*
 * A ProgressView whose show and dismiss do nothing, shared through the single EMPTY instance.
 */
package com.obdetro.react.init;

import android.content.Context;

public class EmptyProgressDialog implements ProgressView {
    public static final ProgressView EMPTY = new EmptyProgressDialog();

    @Override
    public void show(Context context) {

    }

    @Override
    public void dismiss() {

    }
}
