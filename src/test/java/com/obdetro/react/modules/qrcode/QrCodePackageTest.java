/*
 * Checks the QR code package of the running app on the two paths that JavaScript uses. The first
 * decodes a PNG file by path through the reader module. The second sends a camera preview frame to
 * a scan view, which reports the code as a view event. The same generated image, a QR code for the
 * text store 42, feeds both paths.
 */
package com.obdetro.react.modules.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.syletix.TestCodes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/**
 * The QR package in the running app, as JavaScript uses it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodePackageTest {

    /**
     * Holds the PNG written for the file path and the directory used for the missing-file case; it
     * is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsCodesFromAnImageFileAndFromCameraFrames() throws Exception {
        ReactContext context = StartApp.reactContext();
        Bitmap image = TestCodes.image(TestCodes.qrCode("store 42"));

        QrCodeReaderModule reader = context.getNativeModule(QrCodeReaderModule.class);
        PromiseImpl decoded = new PromiseImpl();
        reader.decodeImage(TestCodes.png(folder.newFile("qr.png"), image).getPath(), decoded);
        // The promise resolves with an array of codes, and the first entry carries the decoded
        // text.
        ReadableMap code = ((ReadableArray) decoded.getValue()).getMap(0);
        assertEquals("store 42", code.getString("text"));
        PromiseImpl missing = new PromiseImpl();
        reader.decodeImage(folder.getRoot() + "/missing.png", missing);
        // A path with no file behind it rejects with decode_error.
        assertEquals("decode_error", missing.getCode());

        QrCodeScanView view = (QrCodeScanView) context.getNativeModule(UIManagerModule.class)
                .createView(7, "RNXQrCodeScanView");
        // The preview size is set to the image's size so the camera's preview size matches the
        // NV21 frame built from that image.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(image.getWidth(), image.getHeight());
        camera.setParameters(parameters);
        view.onPreviewFrame(TestCodes.nv21(image), camera);
        ReactContext.JSCall scanned = null;
        // The JS calls are polled for up to 250 rounds of 20 ms until a receiveEvent named
        // topCodeScanned appears.
        for (int i = 0; i < 250 && scanned == null; i++) {
            Thread.sleep(20);
            for (ReactContext.JSCall call : context.getJSCalls()) {
                if ("receiveEvent".equals(call.method) && "topCodeScanned".equals(call.args[1])) {
                    scanned = call;
                }
            }
        }
        assertNotNull(scanned);
        // The event's first argument is the view tag that was given to createView.
        assertEquals(7, scanned.args[0]);
        List<?> codes = (List<?>) ((WritableNativeMap) scanned.args[2]).toHashMap().get("codes");
        assertEquals("store 42", ((Map<?, ?>) codes.get(0)).get("text"));
    }
}
