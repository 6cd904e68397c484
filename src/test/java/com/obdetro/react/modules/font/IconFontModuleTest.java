/*
 * Checks FontLoader and TypefaceLoader together. Lookups made before registration give the system
 * font or null, depending on the fallback flag. registerOnlineFonts downloads each URL once and
 * may be called only once. Later lookups give the downloaded face, null for failed or cut-off
 * downloads, an asset font's regular face for a missing style, and null after the module is
 * destroyed. A BackendServer serves the font, and a MockWebServer breaks off a response midway.
 */
package com.obdetro.react.modules.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.views.text.ReactFontManager;
import com.obdetro.react.modules.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class IconFontModuleTest {

    @Test
    public void registersOnlineFontsOnceAndLooksUpDownloadedThenAssetThenSystemFonts() throws Exception {
        ReactContext context = StartApp.reactContext();
        IconFontModule module = JsSide.module(context, "FontLoader");
        TypefaceLoader loader = TypefaceLoader.getInstance();
        File data = Files.createTempDirectory("fonts").toFile();
        Files.write(new File(data, "iconfont.ttf").toPath(), "a served font".getBytes());
        final List<Typeface> loaded = Collections.synchronizedList(new ArrayList<Typeface>());
        OnFontLoadedListener listener = new OnFontLoadedListener() {
            @Override
            public void onLoaded(Typeface typeface) {
                loaded.add(typeface);
            }
        };
        // Asked for before it is there: the system font now, the downloaded one later.
        assertNotNull(loader.getTypeface(context, "IconA", Typeface.NORMAL, listener, true));
        // With the fallback flag false, the lookup gives null until the font is available.
        assertNull(loader.getTypeface(context, "IconB", Typeface.NORMAL, listener, false));

        // IconD's download breaks off halfway.
        MockWebServer cut = new MockWebServer();
        // Queues 8192 zero bytes with a disconnect during the body, so IconD's download fails
        // partway.
        cut.enqueue(new MockResponse().setBody(new Buffer().write(new byte[8192]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        try (BackendServer server = new BackendServer(data).start()) {
            module.registerOnlineFonts(JsSide.map("IconA", server.url("/iconfont.ttf"),
                    "IconB", server.url("/missing.ttf"), "IconD", cut.url("/cut.ttf").toString()));
            // Waits until the listener has fired, missing.ttf was asked for once, and the cut
            // server got its one request with no call to it still running on the shared client. At
            // that point all three downloads are over.
            JsSide.waitFor(() -> !loaded.isEmpty() && server.received("/missing.ttf").size() == 1
                    && cut.getRequestCount() == 1 && HttpClientHolder.getClient().dispatcher().runningCalls()
                    .stream().noneMatch(call -> call.request().url().port() == cut.getPort()));
            // A second registration must throw an AssertionError with this message.
            try {
                module.registerOnlineFonts(JsSide.map("IconC", server.url("/iconfont.ttf")));
                fail("registered twice");
            } catch (AssertionError e) {
                assertEquals("registerOnlineFonts has been called", e.getMessage());
            }
        }
        assertSame(loaded.get(0), loader.getTypeface(context, "IconA"));
        // The downloaded face leaves no file at react_fonts/IconA in the files dir.
        assertFalse(new File(context.getFilesDir(), "react_fonts/IconA").exists());
        assertNull(loader.getTypeface(context, "IconB"));
        assertNull(loader.getTypeface(context, "IconD"));
        cut.shutdown();
        assertEquals(1, loaded.size());

        // An asset font (fonts/Icons.ttf of an asset package): a style it lacks gives the regular face.
        File apk = new File(context.getFilesDir(), "fonts.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/fonts/Icons.ttf"));
            out.write("an asset font".getBytes());
        }
        // addAssetPath is called by reflection so that this AssetManager reads the zip's assets.
        AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Typeface regular = ReactFontManager.getInstance().getTypeface("Icons", Typeface.NORMAL, assets);
        assertNotNull(regular);
        // BOLD is missing, so the lookup returns the very regular face ReactFontManager gave.
        // Style 7 gives null, while the system family serif resolves when the fallback flag is
        // true.
        assertSame(regular, loader.getTypeface(assets, "Icons", Typeface.BOLD, null, false));
        assertNull(loader.getTypeface(assets, "Icons", 7, null, false));
        assertNotNull(loader.getTypeface(assets, "serif", Typeface.BOLD, null, true));

        // Destroying the module drops the registered fonts, so IconA is no longer found.
        module.onCatalystInstanceDestroy();
        assertNull(loader.getTypeface(context, "IconA"));
    }
}
