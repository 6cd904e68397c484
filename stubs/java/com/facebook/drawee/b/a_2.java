// Stand-in for Fresco's AbstractDraweeController (obfuscated name a_2 kept, as the project calls
// it): loads its request through the pipeline while attached and tells its listener.
package com.facebook.drawee.b;

import android.os.Handler;
import android.os.Looper;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.f.g_2;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The first attach submits the fetch. The listener is called once, on the main thread, when the
 * fetch ends (onFinalImageSet with the image, or onFailure); if the controller is detached then,
 * the call waits for the next attach.
 */
public class a_2 implements DraweeController {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final String id = "controller_" + COUNTER.incrementAndGet();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ImagePipeline pipeline;
    private final ImageRequest request;
    private final d_2<? super g_2> listener;
    private DataSource<CloseableReference<com.facebook.imagepipeline.f.d_2>> dataSource;
    private boolean attached;
    private boolean ended;
    private boolean delivered;

    public a_2(ImagePipeline pipeline, ImageRequest request, d_2<? super g_2> listener) {
        this.pipeline = pipeline;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onAttach() {
        attached = true;
        if (dataSource == null && request != null) {
            dataSource = pipeline.c(request, this);
            dataSource.subscribe(() -> mainHandler.post(() -> {
                ended = true;
                deliver();
            }));
        } else {
            deliver();
        }
    }

    @Override
    public void onDetach() {
        attached = false;
    }

    private void deliver() {
        if (!attached || !ended || delivered) {
            return;
        }
        delivered = true;
        CloseableReference<com.facebook.imagepipeline.f.d_2> reference = dataSource.d();
        com.facebook.imagepipeline.f.d_2 image = reference == null ? null : reference.a();
        if (listener == null) {
            return;
        }
        if (image != null) {
            listener.onFinalImageSet(id, image, null);
        } else {
            listener.onFailure(id, dataSource.getFailureCause());
        }
    }
}
