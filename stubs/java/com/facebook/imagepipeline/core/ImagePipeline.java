// Stand-in for Fresco's ImagePipeline (obfuscated member c = fetchDecodedImage kept, as the project
// calls it): fetches an image (file:// or http(s)://) and decodes it with BitmapFactory.
package com.facebook.imagepipeline.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.f.d_2;
import com.facebook.imagepipeline.f.e_2;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches on a background thread. Callers asking for the same request while its data source is
 * open share that data source (one fetch), as Fresco's pipeline shares one fetch per image.
 */
public final class ImagePipeline {
    private static final int TIMEOUT_MS = 15000;

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "image-pipeline");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<ImageRequest, DataSource<CloseableReference<d_2>>> fetches = new WeakHashMap<>();

    /**
     * Starts (or joins) the fetch of the request's image. A failed download or an undecodable
     * image ends the data source with a failure.
     */
    public synchronized DataSource<CloseableReference<d_2>> c(ImageRequest request, Object callerContext) {
        DataSource<CloseableReference<d_2>> dataSource = fetches.get(request);
        if (dataSource != null && !dataSource.isClosed()) {
            return dataSource;
        }
        DataSource<CloseableReference<d_2>> fetch = new DataSource<>();
        fetches.put(request, fetch);
        executor.execute(() -> {
            try {
                fetch.setResult(CloseableReference.<d_2>of(new e_2(decode(request.getSourceUri()))));
            } catch (IOException | RuntimeException e) {
                fetch.setFailure(e);
            }
        });
        return fetch;
    }

    private static Bitmap decode(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream in;
        HttpURLConnection connection = null;
        if ("file".equals(scheme)) {
            in = new FileInputStream(uri.getPath());
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() / 100 != 2) {
                int code = connection.getResponseCode();
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            in = connection.getInputStream();
        } else {
            throw new IOException("unsupported uri: " + uri);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not a decodable image: " + uri);
            }
            return bitmap;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
