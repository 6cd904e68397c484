/*
 * Drives the image upload module against a local backend server. It builds JPEG files on disk and
 * uploads two of them with form params and headers, then checks the multipart request the server
 * received. It then covers a server failure, a slow upload that is cancelled while it runs, a file
 * that is not an image, an empty key and a cancel of an unknown key. Every upload goes through the
 * upload helper, which always adds orderId o1 and header X-Token t1. So the server-side checks on
 * those two values hold for any key. Calls that need the server happen inside its try block.
 */
package com.obdetro.react.modules.imageuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.react.modules.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import stubs.backend.BackendServer;
import stubs.backend.Received;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUploaderModuleTest {

    /** An Exif APP1 segment whose only entry is Orientation = 6 (turn 90 degrees clockwise). */
    private static final byte[] EXIF_ROTATE_90 = {
            (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0,
            0, 0, 0, 0};

    @Test
    public void uploadsSampledUprightJpegsWithParamsAndHeadersAndCancels() throws Exception {
        ReactContext context = StartApp.reactContext();
        // The module is looked up by the name it registers on the bridge, not built directly, so
        // it shares the app's React context.
        ImageUploaderModule module = JsSide.module(context, "RNXImageUploader");
        // A 400x200 camera picture taken turned: its EXIF asks to turn it upright.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 90 here only shapes the source file; the upload's own quality comes from the
        // image map.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] plain = jpeg.toByteArray();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The EXIF segment goes right after the first two bytes, the JPEG start-of-image marker,
        // since an APP1 segment must follow that marker to be read.
        photo.write(plain, 0, 2);
        photo.write(EXIF_ROTATE_90);
        photo.write(plain, 2, plain.length - 2);
        File photoFile = new File(context.getFilesDir(), "photo.jpg");
        Files.write(photoFile.toPath(), photo.toByteArray());
        // A second picture of the same file name, in another folder.
        File otherFile = new File(context.getFilesDir(), "other/photo.jpg");
        otherFile.getParentFile().mkdirs();
        Bitmap blue = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(otherFile)) {
            blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File textFile = new File(context.getFilesDir(), "notes.txt");
        Files.write(textFile.toPath(), "not an image".getBytes());

        try (BackendServer server = new BackendServer(Files.createTempDirectory("upload").toFile()).start()) {
            String url = server.url("/upload/photos");
            WritableArray images = Arguments.createArray();
            // The expected 50x100 below fits sampling the stored 400x200 by 4 (400 / maxWidth 100)
            // to 100x50 and then turning it upright.
            images.pushMap(JsSide.map("uri", Uri.fromFile(photoFile).toString(), "quality", 80, "maxWidth", 100));
            // With no quality or maxWidth, this image is expected at its full 60 px width.
            images.pushMap(JsSide.map("uri", Uri.fromFile(otherFile).toString()));
            PromiseImpl uploaded = JsSide.settled(upload(module, "u1", url, images));
            JsonNode answer = new ObjectMapper().readTree((String) uploaded.getValue());
            assertTrue(answer.get("ok").asBoolean());
            Received in = server.uploads().get(0);
            assertEquals("t1", in.headers.get("X-Token"));
            assertEquals("o1", in.json.get("orderId").asText());
            Received.Part part = in.part("file0");
            // Both parts get the same name because only the file's own name, with an upload-
            // prefix, is kept; the form fields file0 and file1 tell them apart.
            assertEquals("upload-photo.jpg", part.filename);
            assertEquals("image/*", part.contentType);
            Bitmap sent = BitmapFactory.decodeByteArray(part.bytes, 0, part.bytes.length);
            assertEquals(50, sent.getWidth());
            assertEquals(100, sent.getHeight());
            Received.Part other = in.part("file1");
            assertEquals("upload-photo.jpg", other.filename);
            assertEquals(60, BitmapFactory.decodeByteArray(other.bytes, 0, other.bytes.length).getWidth());

            // Only the next request to this path gets a 500, so later uploads to it would succeed
            // again.
            server.failNext("/upload/photos", 500, 1);
            assertRejected(upload(module, "u2", url, images), "REMOTE_SERVICE_UNAVAILABLE", "图片上传失败");

            // The 3 s delay keeps upload u3 in flight, so the cancel below finds it running under
            // its key.
            server.delayNext("/upload/slow", 3000, 1);
            PromiseImpl slow = upload(module, "u3", server.url("/upload/slow"), images);
            PromiseImpl cancelled = new PromiseImpl();
            // Cancelling resolves its own promise with null, while the cancelled upload is
            // rejected as a network error.
            module.cancel("u3", cancelled);
            JsSide.settled(cancelled);
            assertTrue(cancelled.isResolved());
            assertNull(cancelled.getValue());
            assertRejected(slow, "REMOTE_SERVICE_UNAVAILABLE", "网络错误");
        }
        WritableArray text = Arguments.createArray();
        text.pushMap(JsSide.map("uri", textFile.getPath()));
        // A plain path to a text file fails while the image is prepared, which gives the EXCEPTION
        // code.
        assertRejected(upload(module, "u4", "http://up.example/x", text), "EXCEPTION", "图片处理失败");
        // An empty key is rejected as a missing parameter before anything else is checked.
        assertRejected(upload(module, "", "http://up.example/x", text), "PARAM_NULL", "参数缺失");
        PromiseImpl unknown = new PromiseImpl();
        // Cancelling a key that was never uploaded is rejected rather than ignored.
        module.cancel("u9", unknown);
        assertRejected(unknown, "PARAM_INVALID", "参数错误");
    }

    private static PromiseImpl upload(ImageUploaderModule module, String key, String url, WritableArray images) {
        PromiseImpl promise = new PromiseImpl();
        module.uploadImage(key, url, JsSide.map("orderId", "o1"), JsSide.map("X-Token", "t1"), images, promise);
        return promise;
    }

    private static void assertRejected(PromiseImpl promise, String code, String message) {
        // Uploads settle off the calling thread, so the promise is awaited before its code and
        // message are read.
        JsSide.settled(promise);
        assertFalse(promise.isResolved());
        assertEquals(code, promise.getCode());
        assertEquals(message, promise.getMessage());
    }
}
