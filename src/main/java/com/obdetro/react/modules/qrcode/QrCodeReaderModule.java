package com.obdetro.react.modules.qrcode;

import android.graphics.Point;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.syletix.CodeDetector;
import com.syletix.DecodeCodeInfo;

import java.util.List;

/**
 * Finds the QR codes and barcodes in an image file, with {@link CodeDetector}.
 */
public class QrCodeReaderModule extends ReactContextBaseJavaModule {

    public QrCodeReaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXQrCodeReader";
    }

    /**
     * Resolves the codes in the image at filePath, an empty array when there is none; rejects
     * "decode_error" when the file cannot be read as an image.
     */
    @ReactMethod
    public void decodeImage(String filePath, Promise promise) {
        List<DecodeCodeInfo> codes = CodeDetector.getDecodeCodeInfoListByImage(filePath);
        if (codes == null) {
            promise.reject("decode_error", "no image to read at " + filePath);
            return;
        }
        promise.resolve(toCodeArray(codes));
    }

    /**
     * The codes as JavaScript gets them: [{codeType, text, points: [{x, y}, ...]}, ...].
     */
    static WritableArray toCodeArray(List<DecodeCodeInfo> codes) {
        WritableArray array = Arguments.createArray();
        for (DecodeCodeInfo code : codes) {
            WritableArray points = Arguments.createArray();
            for (Point point : code.getLocation()) {
                WritableMap xy = Arguments.createMap();
                xy.putInt("x", point.x);
                xy.putInt("y", point.y);
                points.pushMap(xy);
            }
            WritableMap map = Arguments.createMap();
            map.putInt("codeType", code.getCodeType());
            map.putString("text", code.getDecodeResult());
            map.putArray("points", points);
            array.pushMap(map);
        }
        return array;
    }
}
