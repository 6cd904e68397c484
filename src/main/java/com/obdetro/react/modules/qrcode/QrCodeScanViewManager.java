/*
 * Exposes the scan view to React Native. It makes one view per JS element, forwards the invert
 * prop, releases the camera when the element is dropped, and maps the native event name to the JS
 * prop onCodeScanned.
 */
package com.obdetro.react.modules.qrcode;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * The view "RNXQrCodeScanView": a camera preview that reports the codes it sees as onCodeScanned.
 */
public class QrCodeScanViewManager extends SimpleViewManager<QrCodeScanView> {

    @Override
    public String getName() {
        return "RNXQrCodeScanView";
    }

    @Override
    protected QrCodeScanView createViewInstance(ThemedReactContext reactContext) {
        return new QrCodeScanView(reactContext);
    }

    @ReactProp(name = "invert")
    public void setInvert(QrCodeScanView view, boolean invert) {
        view.setInvert(invert);
    }

    @Override
    public void onDropViewInstance(QrCodeScanView view) {
        super.onDropViewInstance(view);
        // Releases the camera even when the surface was not destroyed first; if surfaceDestroyed
        // already released it, camera is null and this does nothing.
        view.releaseCamera();
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // A direct event: "topCodeScanned" sent by the view reaches JS as the element's
        // onCodeScanned prop.
        return MapBuilder.<String, Object>of(QrCodeScanView.EVENT_CODE_SCANNED,
                MapBuilder.of("registrationName", "onCodeScanned"));
    }
}
