/*
 * Exposes a React Native module named FontLoader that lets JavaScript register online fonts once
 * per module instance. Each non-empty name in the passed map is handed, with its URL, to the
 * shared TypefaceLoader, which downloads and caches the font. When the React instance is torn
 * down, the loader's typeface cache is cleared.
 */
package com.obdetro.react.modules.font;

import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

/**
 * Icon字体相关方法
 */
public class IconFontModule extends ReactContextBaseJavaModule {

    private static final String NAME = "FontLoader";
    private boolean mHasRegistered = false;

    public IconFontModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }


    /**
     * 注册并加载在线字体
     */
    @ReactMethod
    public void registerOnlineFonts(ReadableMap fontMap) {
        // The flag is set even when fontMap is null, so any second call fails this assertion.
        com.facebook.infer.annotation.Assertions.assertCondition(!mHasRegistered, "registerOnlineFonts has been called");
        mHasRegistered = true;
        if (fontMap != null) {
            ReadableMapKeySetIterator iterator = fontMap.keySetIterator();
            while (iterator.hasNextKey()) {
                String fontName = iterator.nextKey();
                if (!TextUtils.isEmpty(fontName)) {
                    TypefaceLoader.getInstance().loadOnlineFont
                            (getReactApplicationContext(), fontName, fontMap.getString(fontName));
                }
            }
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        TypefaceLoader.getInstance().clearCache();
    }
}
