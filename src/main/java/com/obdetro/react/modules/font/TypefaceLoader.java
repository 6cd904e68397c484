/*
 * Resolves typefaces by name through a process-wide singleton: first an in-memory cache, then app
 * assets through ReactFontManager, then optionally a system font. loadOnlineFont writes a
 * downloaded font to a file, builds a Typeface, caches it and hands it to every listener that
 * asked for that name while it was missing. cacheLock guards the listener list and the slow lookup
 * path, while the concurrent map lets cache hits skip the lock.
 */
package com.obdetro.react.modules.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.facebook.react.views.text.ReactFontManager;
import com.obdetro.react.devsupport.log.Lg;
import com.evsafen.sdk.utils.NetworkTypeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypefaceLoader {

    private static final String TAG = "ReactFontManagerWrapper";
    private static TypefaceLoader sInstance;
    /**
     * Only downloaded fonts are stored here; typefaces from assets are returned without being
     * cached.
     */
    private Map<String, Typeface> typefaceCache = new ConcurrentHashMap<>();
    /**
     * Listeners waiting for a font that was missing at lookup time; guarded by cacheLock.
     */
    private List<PendingCallback> pendingCallbacks = new ArrayList<>();
    private final Object cacheLock = new Object();
    private final Object fileLock = new Object();

    private TypefaceLoader() {
    }

    public static TypefaceLoader getInstance() {
        if (sInstance == null) {
            synchronized (TypefaceLoader.class) {
                if (sInstance == null) sInstance = new TypefaceLoader();
            }
        }
        return sInstance;
    }


    /**
     * Uses the normal style with no listener and no system-font fallback, so it returns null when
     * the font is neither cached nor in assets.
     */
    public Typeface getTypeface(Context context, @NonNull String fontName) {
        return getTypeface(context, fontName, Typeface.NORMAL, null, false);
    }

    public Typeface getTypeface(@NonNull Context context, @NonNull String fontName,
                                int style, OnFontLoadedListener loadedListener, boolean createSystemFont) {
        return getTypeface(context.getAssets(), fontName, style, loadedListener, createSystemFont);
    }

    public Typeface getTypeface(AssetManager assetManager, @NonNull String fontName) {
        return getTypeface(assetManager, fontName, Typeface.NORMAL, null, false);
    }

    /**
     * The cache is read again under cacheLock so a font stored by a download between the first
     * read and taking the lock is still found; the result is null when nothing matches and
     * createSystemFont is false.
     */
    public Typeface getTypeface(AssetManager assetManager, @NonNull String fontName, int style, OnFontLoadedListener loadedListener, boolean createSystemFont) {
        //从缓存获取
        Typeface typeface = typefaceCache.get(fontName);
        if (typeface == null) {
            synchronized (cacheLock) {
                //直接从本地获取
                typeface = typefaceCache.get(fontName);
                if (typeface != null) return typeface;

                if (assetManager != null) {
                    typeface = getReactTypeface(assetManager, fontName, style);
                    if (typeface != null) return typeface;
                }
                // The listener is queued only when the cache and any given assets both miss, and
                // it stays queued even if a system font is returned below, so the caller can get a
                // fallback now and the downloaded font later.
                if (loadedListener != null) addPendingCallback(fontName, loadedListener);
            }
            //加载系统字体
            if (createSystemFont) typeface = Typeface.create(fontName, style);
        }

        return typeface;
    }

    private Typeface getReactTypeface(AssetManager assetManager, String fontName, int style) {
        // Only the style values 0 to 3 (NORMAL, BOLD, ITALIC, BOLD_ITALIC) are tried; any other
        // value yields null here.
        if ((style != 0) && (style != 1) && (style != 2) && (style != 3)) return null;

        Typeface fontTypeface = ReactFontManager.getInstance().getTypeface(fontName, style, assetManager);
        //如果获取不到，则获取defaultStyle
        if (fontTypeface == null && style != Typeface.NORMAL) {
            // Example: a BOLD request for a font that assets hold only in NORMAL gets the NORMAL
            // typeface instead of null.
            fontTypeface = ReactFontManager.getInstance().getTypeface(fontName, Typeface.NORMAL, assetManager);
        }
        return fontTypeface;
    }

    /**
     * 加载在线字体
     *
     * @param fontName 字体名
     * @param fontUrl  字体Url
     */
    public void loadOnlineFont(@NonNull final Context context, @NonNull final String fontName, String fontUrl) {
        // A name already found in the cache or assets is not downloaded, and an empty URL skips
        // the download.
        if (getTypeface(context, fontName) == null && !TextUtils.isEmpty(fontUrl)) {
            final String fontPath = context.getFilesDir().getAbsolutePath();
            NetworkTypeUtils.download(fontUrl, new NetworkTypeUtils.DownloadCallback() {
                @Override
                public void onSuccess(InputStream inputStream) {
                    Typeface typeface = saveAndCreateTypeface(fontPath, fontName, inputStream);
                    if (typeface != null) {
                        // Storing and notifying under the same lock getTypeface uses means a
                        // caller either sees the cached font or has its listener queued before
                        // notifyLoaded runs.
                        synchronized (cacheLock) {
                            typefaceCache.put(fontName, typeface);
                            notifyLoaded(fontName, typeface);
                        }
                        return;
                    }
                    // Saving or decoding failed, so waiting listeners are dropped without being
                    // called.
                    removePendingCallbacks(fontName);
                }

                @Override
                public void onFailure() {
                    removePendingCallbacks(fontName);
                }
            });
        }
    }

    /**
     * Clears only cached typefaces; queued listeners stay.
     */
    public void clearCache() {
        typefaceCache.clear();
    }


    private Typeface saveAndCreateTypeface(String fontDir, String fontName, InputStream inputStream) {
        Typeface typeface = null;
        // Fonts are written to a react_fonts folder in the app's files directory, one file per
        // font name.
        File outputDir = new File(fontDir, "react_fonts");

        if (!outputDir.exists()) {
            synchronized (fileLock) {
                if (!outputDir.exists()) {
                    if (!outputDir.mkdirs()) return typeface;
                }
            }
        }
        File outputFile = new File(outputDir, fontName);
        // The font name becomes the file name, so a name such as ../x that resolves outside
        // react_fonts is refused and its stream closed.
        if (!isInsideDir(outputDir, outputFile)) {
            closeQuietly(inputStream);
            return typeface;
        }

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(inputStream);
            out = new BufferedOutputStream(new FileOutputStream(outputFile));
            int read;
            byte[] buffer = new byte[4096];
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            Lg.e(TAG, "IOException", e);
            // A download cut off midway leaves no file, so no Typeface is built from it.
            outputFile.delete();
        } finally {
            closeQuietly(in, out);
        }

        // The file only feeds Typeface.createFromFile and is deleted right after, so the font
        // lives only in the cache.
        if (outputFile.exists()) {
            typeface = Typeface.createFromFile(outputFile);
            outputFile.delete();
        }
        return typeface;
    }

    private boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator makes a sibling such as react_fonts2/x fail the prefix test,
            // and a name resolving to the folder itself, such as ".", fails too.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            Lg.e(TAG, "IOException", e);
            return false;
        }
    }

    /**
     * Closes each non-null argument and swallows any exception, so one failing close does not stop
     * the rest.
     */
    private void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    //don't care
                }
            }
        }
    }

    private void addPendingCallback(@NonNull String fontName, OnFontLoadedListener loadedListener) {
        synchronized (cacheLock) {
            pendingCallbacks.add(new PendingCallback(fontName, loadedListener));
        }
    }

    /**
     * Calls each listener queued for this name once, while cacheLock is held, and removes its
     * entry through the iterator.
     */
    private void notifyLoaded(@NonNull String fontName, Typeface typeface) {
        synchronized (cacheLock) {
            Iterator<PendingCallback> listIterator = pendingCallbacks.iterator();
            while (listIterator.hasNext()) {
                PendingCallback callback = listIterator.next();
                if (fontName.equals(callback.key)) {
                    if (callback.listener != null) {
                        callback.listener.onLoaded(typeface);
                    }
                    listIterator.remove();
                }
            }
        }
    }

    /**
     * Discards the queued listeners for this name without calling them.
     */
    private void removePendingCallbacks(@NonNull String fontName) {
        synchronized (cacheLock) {
            Iterator<PendingCallback> listIterator = pendingCallbacks.iterator();
            while (listIterator.hasNext()) {
                PendingCallback callback = listIterator.next();
                if (fontName.equals(callback.key)) {
                    listIterator.remove();
                }
            }
        }
    }

    /**
     * Pairs a waiting listener with the font name it waits for.
     */
    private static class PendingCallback {
        private String key;
        private OnFontLoadedListener listener;

        public PendingCallback(String key, OnFontLoadedListener listener) {
            this.key = key;
            this.listener = listener;
        }
    }
}
