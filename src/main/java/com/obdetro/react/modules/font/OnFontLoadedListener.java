/*
 * Callback that receives a typeface once a font it waited for is loaded.
 */
package com.obdetro.react.modules.font;

import android.graphics.Typeface;

public interface OnFontLoadedListener {
    void onLoaded(Typeface typeface);
}
