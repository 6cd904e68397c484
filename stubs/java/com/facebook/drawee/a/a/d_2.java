// Stand-in for Fresco's PipelineDraweeControllerBuilder (obfuscated names kept, as the project
// calls them: b = setImageRequest, a(listener) = setControllerListener, a(controller) =
// setOldController, p = build).
package com.facebook.drawee.a.a;

import com.facebook.drawee.b.a_2;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.f.g_2;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Builds a controller that loads one request through the pipeline.
 */
public final class d_2 {
    private final ImagePipeline pipeline;
    private ImageRequest imageRequest;
    private com.facebook.drawee.b.d_2<? super g_2> listener;

    d_2(ImagePipeline pipeline) {
        this.pipeline = pipeline;
    }

    public d_2 b(ImageRequest request) {
        this.imageRequest = request;
        return this;
    }

    public d_2 a(com.facebook.drawee.b.d_2<? super g_2> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The old controller is only a hint for reuse in Fresco; a new controller is always built.
     */
    public d_2 a(DraweeController oldController) {
        return this;
    }

    public a_2 p() {
        return new a_2(pipeline, imageRequest, listener);
    }
}
