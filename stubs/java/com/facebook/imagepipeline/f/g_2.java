// Stand-in for Fresco's ImageInfo (obfuscated name g_2 kept, as the project calls it): what a
// controller listener is told about the final image.
package com.facebook.imagepipeline.f;

/**
 * Information on a decoded image.
 */
public interface g_2 {
}
