// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okio.Okio;

/**
 * Hands a script to the bridge. The fork loads scripts given as strings and into a ReactBridge.
 */
public abstract class JSBundleLoader {

    private static final String ASSETS_PREFIX = "assets://";

    public static JSBundleLoader createBundleFromString(final String script,
            final String sourceUrl) {
        return new JSBundleLoader() {
            @Override
            public void loadScript(ReactBridge bridge) {
                bridge.loadScript(sourceUrl, script);
            }

            @Override
            public String getSourceUrl() {
                return sourceUrl;
            }
        };
    }

    /**
     * Reads the file when loading; "assets://name" names an asset of the app.
     */
    public static JSBundleLoader createFileLoader(final Context context, final String fileName) {
        return new JSBundleLoader() {
            @Override
            public void loadScript(ReactBridge bridge) {
                try (InputStream in = fileName.startsWith(ASSETS_PREFIX)
                        ? context.getAssets().open(fileName.substring(ASSETS_PREFIX.length()))
                        : new FileInputStream(fileName)) {
                    bridge.loadScript(fileName, Okio.buffer(Okio.source(in)).readUtf8());
                } catch (IOException e) {
                    throw new RuntimeException("Unable to load script " + fileName, e);
                }
            }

            @Override
            public String getSourceUrl() {
                return fileName;
            }
        };
    }

    /**
     * The script runs in the remote debugger, which fetches it from proxySourceUrl itself, so the
     * bridge keeps no text for it.
     */
    public static JSBundleLoader createRemoteDebuggerBundleLoader(final String proxySourceUrl,
            final String realSourceUrl) {
        return createBundleFromString(null, realSourceUrl);
    }

    public abstract void loadScript(ReactBridge bridge);

    public abstract String getSourceUrl();
}
