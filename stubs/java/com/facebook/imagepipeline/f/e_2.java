// Stand-in for Fresco's CloseableStaticBitmap (obfuscated name e_2 kept, as the project calls it):
// a decoded still image and its bitmap.
package com.facebook.imagepipeline.f;

import android.graphics.Bitmap;

/**
 * A decoded still image; d() = getUnderlyingBitmap().
 */
public final class e_2 extends d_2 {
    private final Bitmap bitmap;

    public e_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap d() {
        return bitmap;
    }
}
