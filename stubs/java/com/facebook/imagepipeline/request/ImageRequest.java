// Stand-in for Fresco's ImageRequest: which image to fetch.
package com.facebook.imagepipeline.request;

import android.net.Uri;

/**
 * A request for the image at a URI (file, http or https).
 */
public final class ImageRequest {
    private final Uri sourceUri;

    ImageRequest(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }
}
