/*
 * Tests the code detector on generated images. It decodes a PNG holding a QR code and a Code 128
 * barcode, and a QR code in an NV21 frame whose size is set by init. It decodes while another
 * thread calls releaseAll and this thread holds the detector's class lock. It also checks the
 * empty or null results for a blank image, a non-image, a missing file and a null frame.
 */
package com.syletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.evsafen.sdk.SdkTestSupport;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodeDetectorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void app() {
        // CodeDetector reports where it loaded its library from to the UE log.
        SdkTestSupport.appWithUeLog();
    }

    @Test
    public void findsQrCodeAndBarcodeInAnImageFile() throws Exception {
        File file = TestCodes.png(folder.newFile("codes.png"),
                TestCodes.image(TestCodes.qrCode("hello qr"), TestCodes.barcode("SF-12345")));

        // Results are keyed by type, so each code must come back with its own type; types are
        // compared with the ZXing format's ordinal.
        Map<Integer, String> found = new HashMap<>();
        for (DecodeCodeInfo code : CodeDetector.getDecodeCodeInfoListByImage(file.getPath())) {
            found.put(code.getCodeType(), code.getDecodeResult());
            assertFalse(code.getLocation().isEmpty());
        }
        assertEquals("hello qr", found.get(BarcodeFormat.QR_CODE.ordinal()));
        assertEquals("SF-12345", found.get(BarcodeFormat.CODE_128.ordinal()));
    }

    @Test
    public void findsQrCodeInAnNv21CameraFrame() throws Exception {
        Bitmap image = TestCodes.image(TestCodes.qrCode("frame"));
        CodeDetector detector = CodeDetector.getInstance();
        // init takes the frame size, which must match the NV21 buffer built next from the same
        // bitmap.
        detector.init(image.getWidth(), image.getHeight());
        byte[] frame = TestCodes.nv21(image);

        List<DecodeCodeInfo> codes = detector.getDecodeCodeInfoList(frame, frame.length, false);
        assertEquals(1, codes.size());
        assertEquals("frame", codes.get(0).getDecodeResult());
        for (Point corner : codes.get(0).getLocation()) {
            // The code lies at (20, 20) to (220, 220) of the frame.
            assertTrue(corner.toString(), corner.x > 20 && corner.x < 220 && corner.y > 20 && corner.y < 220);
        }

        // Released from another thread while a frame is being decoded: the decode finishes first.
        Thread release = new Thread(detector::releaseAll);
        // While this block holds the CodeDetector class monitor, the release thread can run only
        // up to any point that needs that monitor. join(1000) waits at most a second, and the
        // decode must still succeed after that.
        synchronized (CodeDetector.class) {
            release.start();
            release.join(1000);
            assertEquals("frame", detector.getDecodeCodeInfoList(frame, frame.length, false).get(0).getDecodeResult());
        }
        // This unbounded join, after the monitor is given up, lets the release finish before the
        // test ends.
        release.join();
    }

    @Test
    public void findsNothingInAnImageWithoutCodesAndReadsNoOtherFile() throws Exception {
        File blank = TestCodes.png(folder.newFile("blank.png"), TestCodes.image());
        // A blank image gives an empty list, whereas an unreadable file, a missing file and a null
        // frame each give null.
        assertTrue(CodeDetector.getDecodeCodeInfoListByImage(blank.getPath()).isEmpty());

        File text = folder.newFile("text.png");
        Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
        assertNull(CodeDetector.getDecodeCodeInfoListByImage(text.getPath()));
        assertNull(CodeDetector.getDecodeCodeInfoListByImage(folder.getRoot() + "/missing.png"));
        assertNull(CodeDetector.getInstance().getDecodeCodeInfoList(null, 0, false));
    }
}
