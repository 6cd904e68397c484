// Stand-in for Fresco's GenericDraweeHierarchy: how a drawee shows its image.
package com.facebook.drawee.generic;

import com.facebook.drawee.drawable.q_2;

/**
 * Holds the scale type and fade duration it was built with.
 */
public final class GenericDraweeHierarchy {
    private final q_2.c_2 actualImageScaleType;
    private final int fadeDuration;

    GenericDraweeHierarchy(q_2.c_2 actualImageScaleType, int fadeDuration) {
        this.actualImageScaleType = actualImageScaleType;
        this.fadeDuration = fadeDuration;
    }

    public q_2.c_2 getActualImageScaleType() {
        return actualImageScaleType;
    }

    public int getFadeDuration() {
        return fadeDuration;
    }
}
