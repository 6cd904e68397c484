// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.views.text;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts shipped as assets: fonts/<family>{,_bold,_italic,_bold_italic}{.ttf,.otf}.
 */
public class ReactFontManager {

    private static final String[] STYLE_SUFFIXES = {"", "_bold", "_italic", "_bold_italic"};
    private static final String[] FILE_EXTENSIONS = {".ttf", ".otf"};
    private static final String FONTS_ASSET_PATH = "fonts/";

    private static ReactFontManager sInstance;

    private final Map<String, Typeface> mTypefaces = new HashMap<>();

    public static synchronized ReactFontManager getInstance() {
        if (sInstance == null) {
            sInstance = new ReactFontManager();
        }
        return sInstance;
    }

    /**
     * The font of that family and style (Typeface.NORMAL to BOLD_ITALIC), or null if no asset has
     * it. Loaded fonts are cached.
     */
    public synchronized Typeface getTypeface(String fontFamilyName, int style,
            AssetManager assetManager) {
        String key = fontFamilyName + "/" + style;
        Typeface typeface = mTypefaces.get(key);
        if (typeface == null) {
            for (String extension : FILE_EXTENSIONS) {
                String path = FONTS_ASSET_PATH + fontFamilyName + STYLE_SUFFIXES[style] + extension;
                if (exists(assetManager, path)) {
                    typeface = Typeface.createFromAsset(assetManager, path);
                    mTypefaces.put(key, typeface);
                    break;
                }
            }
        }
        return typeface;
    }

    private static boolean exists(AssetManager assetManager, String path) {
        try (InputStream in = assetManager.open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
