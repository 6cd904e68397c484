// Stand-in for the decoder inside the native library libbeecode_adr: the native side
// (stubs/native/beecode_adr.c) hands it a grey image and ZXing finds and decodes the codes in it.
package com.syletix.beecode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Called from native code only.
 */
public final class BeecodeDecoder {
    private static final Map<DecodeHintType, Object> HINTS =
            Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private BeecodeDecoder() {
    }

    /**
     * Decodes every code in a width x height grey image that sits at (left, top) of the frame.
     * Each row is {type, text, "x,y", ...}: the type is the ordinal of ZXing's BarcodeFormat, the
     * points are the code's corner or end points in frame coordinates. With invert set, an image
     * with no code is searched again with black and white swapped.
     */
    public static String[][] decode(byte[] grey, int width, int height, int left, int top, boolean invert) {
        LuminanceSource source = new PlanarYUVLuminanceSource(grey, width, height, 0, 0, width, height, false);
        Result[] results = read(source);
        if (results.length == 0 && invert) {
            results = read(source.invert());
        }
        String[][] rows = new String[results.length][];
        for (int i = 0; i < results.length; i++) {
            List<String> row = new ArrayList<>();
            row.add(String.valueOf(results[i].getBarcodeFormat().ordinal()));
            row.add(results[i].getText());
            if (results[i].getResultPoints() != null) {
                for (ResultPoint point : results[i].getResultPoints()) {
                    if (point != null) {
                        row.add((left + Math.round(point.getX())) + "," + (top + Math.round(point.getY())));
                    }
                }
            }
            rows[i] = row.toArray(new String[0]);
        }
        return rows;
    }

    private static Result[] read(LuminanceSource source) {
        try {
            return new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
        } catch (NotFoundException e) {
            return new Result[0];
        }
    }
}
