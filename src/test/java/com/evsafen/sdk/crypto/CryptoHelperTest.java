/*
 * Writes text through FileUtil's encrypted writer, then checks that the stored bytes show neither
 * the plain word nor a newline. Reading back returns the text unchanged, Chinese characters and
 * line break included. For this input, decrypt returns an empty string rather than throwing.
 */
package com.evsafen.sdk.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    @Test
    public void encryptedTextFilesRoundTripAndHoldNoPlainText() throws Exception {
        Application app = SdkTestSupport.freshApp();
        File file = new File(app.getFilesDir(), "secret.txt");
        FileUtil.writeEncryptedText(file, "账号 token=42\nline two");

        String stored = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertFalse(stored.contains("token"));
        assertFalse(stored.contains("\n"));
        assertEquals("账号 token=42\nline two", FileUtil.readDecryptedText(file));
        assertEquals("", CryptoHelper.getInstance(app).decrypt("bm90IGEgY2lwaGVydGV4dA=="));
    }
}
