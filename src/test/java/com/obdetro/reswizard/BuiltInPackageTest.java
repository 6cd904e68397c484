/*
 * Runs the application-start step offline, with no server data, and checks that the main package
 * shipped in the assets is installed at version 1. Its business bundle is served both by
 * ResWizard.openResource and by the shared OkHttp client. A URL that no package holds gets null
 * from openResource, and the client then sends it to the network, which fails offline.
 */
package com.obdetro.reswizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evsafen.sdk.utils.HttpClientHolder;
import com.obdetro.reswizard.core.ResWizard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;

@RunWith(RobolectricTestRunner.class)
public class BuiltInPackageTest {

    @Test
    public void builtInPackageIsInstalledAtFirstStartAndServesByUrlAndToOkHttp() throws IOException {
        QpTestSupport qp = new QpTestSupport(null);
        // The asset is the whole .qp file: header first, resources after it.
        String bundle = read(qp.app.getAssets().open(QpTestSupport.MAIN_ID + ".qp"));

        // The query and the scheme do not take part in the lookup.
        String served = read(ResWizard.getInstance().openResource(QpTestSupport.BIZ_URL + "?pid=80110&vid=8010003"));
        // The bundle is the package's resource at the end of the file, so the served text must be
        // the file's tail.
        assertEquals(true, bundle.endsWith(served));
        assertEquals(1, ResWizard.getInstance().getPackage(QpTestSupport.MAIN_ID).version);

        // The shared client answers a package URL from the package, with code 200 and the same
        // body that openResource gives.
        try (Response response = HttpClientHolder.getClient().newCall(new Request.Builder()
                .url(QpTestSupport.BIZ_URL).build()).execute()) {
            assertEquals(200, response.code());
            assertEquals(served, response.body().string());
        }
        assertNull(ResWizard.getInstance().openResource("https://bundles.example/none.js"));
        try {
            HttpClientHolder.getClient().newCall(new Request.Builder().url("https://bundles.example/none.js").build()).execute();
            fail("a resource no package holds goes to the network, which is not reachable here");
        } catch (IOException expected) {
        }
    }

    /**
     * Closes the stream it is given, through try-with-resources on the parameter.
     */
    static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return Okio.buffer(Okio.source(stream)).readString(StandardCharsets.UTF_8);
        }
    }
}
