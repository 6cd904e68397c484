// Stand-in for Fresco's ImageRequestBuilder (obfuscated members a = newBuilderWithSource,
// m = build kept, as the project calls them).
package com.facebook.imagepipeline.request;

import android.net.Uri;

/**
 * Builds an {@link ImageRequest}.
 */
public final class ImageRequestBuilder {
    private final Uri sourceUri;

    private ImageRequestBuilder(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public static ImageRequestBuilder a(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public ImageRequest m() {
        return new ImageRequest(sourceUri);
    }
}
