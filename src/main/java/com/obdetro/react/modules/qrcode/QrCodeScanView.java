/*
 * Shows the camera preview on a React Native surface and decodes codes from its frames. The
 * surface callbacks open the camera when the surface is created and release it when it is
 * destroyed. Each preview frame is posted to the background handler, and an atomic flag lets only
 * one frame be in flight, so frames that arrive during a decode are dropped. decode reinitialises
 * the shared detector when the preview size changes, and emits the view event when it finds codes.
 * invert is volatile because the prop setter writes it while the background decode reads it.
 */
package com.obdetro.react.modules.qrcode;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ThreadUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.syletix.CodeDetector;
import com.syletix.DecodeCodeInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera preview that looks for codes in its frames. Frames are NV21 (the preview default) and are
 * decoded one at a time on the background thread; frames that arrive meanwhile are skipped. Each
 * frame with codes sends the view event {@link #EVENT_CODE_SCANNED} {codes}.
 */
public class QrCodeScanView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QrCodeScanView";
    static final String EVENT_CODE_SCANNED = "topCodeScanned";

    /** The frame size the shared detector was set up for; read and written on the background thread. */
    private static int detectorWidth;
    private static int detectorHeight;

    /**
     * True from the moment a frame is claimed in onPreviewFrame until the worker's finally clears
     * it; compareAndSet is the only way to claim it.
     */
    private final AtomicBoolean decoding = new AtomicBoolean();
    private Camera camera;
    private volatile boolean invert;

    public QrCodeScanView(ThemedReactContext context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Whether a frame with no code is searched again with black and white swapped.
     */
    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The no-argument open takes the first back-facing camera and returns null when there
            // is none, which the check below handles.
            camera = Camera.open();
            if (camera == null) {
                Logger.e(TAG, "no back-facing camera");
                return;
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "cannot start the camera", e);
            // Releases a camera that opened but failed setup so it is not held. If open itself
            // threw, camera is still null and releaseCamera does nothing.
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    public void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered for a camera that
            // is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Tests and claims the flag in one atomic step. A frame that arrives while another is
        // queued or decoding returns here and is skipped.
        if (data == null || !decoding.compareAndSet(false, true)) {
            return;
        }
        // Read on the preview thread while the camera is open; the worker gets only this size, not
        // the camera.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        ThreadUtils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    decode(data, size.width, size.height);
                } catch (RuntimeException e) {
                    Logger.e(TAG, "cannot decode a frame", e);
                } finally {
                    // Cleared in finally, so a decode that throws does not block every later
                    // frame.
                    decoding.set(false);
                }
            }
        });
    }

    private void decode(byte[] nv21, int width, int height) {
        CodeDetector detector = CodeDetector.getInstance();
        // The sizes are static, so every view shares them with the one detector. Both start at 0,
        // so the first frame always calls init. Switching from 1280x720 to 640x480 calls init(640,
        // 480) once, and later 640x480 frames skip it.
        if (width != detectorWidth || height != detectorHeight) {
            detector.init(width, height);
            detectorWidth = width;
            detectorHeight = height;
        }
        // invert is read once per frame; the whole NV21 buffer and its length are passed.
        List<DecodeCodeInfo> codes = detector.getDecodeCodeInfoList(nv21, nv21.length, invert);
        if (codes != null && !codes.isEmpty()) {
            WritableMap event = Arguments.createMap();
            // The event carries the codes under the "codes" key. receiveEvent targets this view
            // through getId(), its React tag.
            event.putArray("codes", QrCodeReaderModule.toCodeArray(codes));
            ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class)
                    .receiveEvent(getId(), EVENT_CODE_SCANNED, event);
        }
    }
}
