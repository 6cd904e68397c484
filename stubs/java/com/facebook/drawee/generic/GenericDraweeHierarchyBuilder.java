// Stand-in for Fresco's GenericDraweeHierarchyBuilder (obfuscated members kept, as the project
// calls them: e = setActualImageScaleType, a = setFadeDuration, u = build).
package com.facebook.drawee.generic;

import android.content.res.Resources;

import com.facebook.drawee.drawable.q_2;

/**
 * Builds a {@link GenericDraweeHierarchy}.
 */
public final class GenericDraweeHierarchyBuilder {
    private q_2.c_2 actualImageScaleType = q_2.c_2.c;
    private int fadeDuration = 300;

    public GenericDraweeHierarchyBuilder(Resources resources) {
    }

    public GenericDraweeHierarchyBuilder e(q_2.c_2 scaleType) {
        this.actualImageScaleType = scaleType;
        return this;
    }

    public GenericDraweeHierarchyBuilder a(int fadeDuration) {
        this.fadeDuration = fadeDuration;
        return this;
    }

    public GenericDraweeHierarchy u() {
        return new GenericDraweeHierarchy(actualImageScaleType, fadeDuration);
    }
}
