/*
 * Draws ZXing bit matrices into an ARGB bitmap, saves it as a PNG and turns it into an NV21 frame
 * for the detector tests. qrCode gives a 200 by 200 matrix and barcode a 300 by 100 one. image
 * lays codes out left to right, and nv21 uses the red channel as luma.
 */
package com.syletix;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images with codes for the tests, drawn with ZXing's writers.
 */
public final class TestCodes {

    private TestCodes() {
    }

    public static BitMatrix qrCode(String text) throws WriterException {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    }

    public static BitMatrix barcode(String text) throws WriterException {
        return new Code128Writer().encode(text, BarcodeFormat.CODE_128, 300, 100);
    }

    /**
     * The codes side by side on white, with a 20 px border (any count of codes, even none).
     */
    public static Bitmap image(BitMatrix... codes) {
        // Width starts with the left border, and each code adds its own width plus a 20 px gap.
        // With the QR code and the barcode this gives 20 + 220 + 320 = 560 by 200 + 40 = 240; with
        // no codes the image is 20 by 40.
        int width = 20, height = 0;
        for (BitMatrix code : codes) {
            width += code.getWidth() + 20;
            height = Math.max(height, code.getHeight());
        }
        Bitmap image = Bitmap.createBitmap(width, height + 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        int left = 20;
        for (BitMatrix code : codes) {
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Only set bits are painted; every other pixel stays white from
                        // eraseColor, and the 20 added to y leaves the top border.
                        image.setPixel(left + x, 20 + y, Color.BLACK);
                    }
                }
            }
            left += code.getWidth() + 20;
        }
        return image;
    }

    public static File png(File file, Bitmap image) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * A camera frame of the (black and white, even-sized) image: its luma plane, then neutral
     * chroma.
     */
    public static byte[] nv21(Bitmap image) {
        int pixels = image.getWidth() * image.getHeight();
        // NV21 holds a full luma plane and then interleaved VU at quarter resolution, so 1.5 bytes
        // per pixel. The single QR image, 240 by 240, gives 86400 bytes.
        byte[] frame = new byte[pixels * 3 / 2];
        for (int i = 0; i < pixels; i++) {
            // For pure black or white pixels red equals the grey level, so each luma byte is 0 or
            // 255.
            frame[i] = (byte) Color.red(image.getPixel(i % image.getWidth(), i / image.getWidth()));
        }
        // 128 is the zero point of U and V, so the rest of the frame carries no colour.
        java.util.Arrays.fill(frame, pixels, frame.length, (byte) 128);
        return frame;
    }
}
