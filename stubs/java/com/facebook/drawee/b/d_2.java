// Stand-in for Fresco's ControllerListener (obfuscated name d_2 kept, as the project calls it).
package com.facebook.drawee.b;

import android.graphics.drawable.Animatable;

/**
 * Told when a controller's image is set or failed to load.
 */
public interface d_2<INFO> {

    void onFinalImageSet(String id, INFO imageInfo, Animatable animatable);

    void onFailure(String id, Throwable throwable);
}
