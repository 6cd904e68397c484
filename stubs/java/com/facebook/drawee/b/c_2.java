// Stand-in for Fresco's BaseControllerListener (obfuscated name c_2 kept, as the project calls it):
// a listener that ignores every event until overridden.
package com.facebook.drawee.b;

import android.graphics.drawable.Animatable;

/**
 * No-op {@link d_2}.
 */
public class c_2<INFO> implements d_2<INFO> {

    @Override
    public void onFinalImageSet(String id, INFO imageInfo, Animatable animatable) {
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
    }
}
