// Stand-in for Fresco's CloseableImage (obfuscated name d_2 kept, as the project calls it): a
// decoded image held by the pipeline.
package com.facebook.imagepipeline.f;

/**
 * A decoded image.
 */
public abstract class d_2 implements g_2 {
}
