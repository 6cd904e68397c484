/*
 * Abstract overlay base whose three constructors pass the context, attributes and style straight
 * on to BaseOverlay, matching the Android view constructor signatures.
 */
package com.obdetro.react.views.baidumapview.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A map overlay drawn from its child views.
 */
public abstract class BaseOverlayGroup extends BaseOverlay {

    public BaseOverlayGroup(Context context) {
        super(context);
    }

    public BaseOverlayGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseOverlayGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
