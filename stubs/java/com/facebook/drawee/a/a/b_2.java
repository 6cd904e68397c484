// Stand-in for Fresco's Fresco entry class (obfuscated name b_2 kept, as the project calls it;
// d = getImagePipeline, b = newDraweeControllerBuilder).
package com.facebook.drawee.a.a;

import com.facebook.imagepipeline.core.ImagePipeline;

/**
 * Entry point: the shared image pipeline and controller builders.
 */
public final class b_2 {
    private static final ImagePipeline PIPELINE = new ImagePipeline();

    private b_2() {
    }

    public static ImagePipeline d() {
        return PIPELINE;
    }

    public static d_2 b() {
        return new d_2(PIPELINE);
    }
}
