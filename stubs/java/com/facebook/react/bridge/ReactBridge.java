// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The JavaScript side of a CatalystInstance. Nothing is evaluated: it keeps the scripts it was
 * handed, by source URL, in load order.
 */
public class ReactBridge {

    private final LinkedHashMap<String, String> mScripts = new LinkedHashMap<>();
    private volatile ProxyJavaScriptExecutor mExecutor;

    /**
     * A null script is one the remote debugger loads itself.
     */
    public synchronized void loadScript(String sourceUrl, String script) {
        mScripts.put(sourceUrl, script);
    }

    public synchronized List<String> getSourceUrls() {
        return new ArrayList<>(mScripts.keySet());
    }

    public synchronized String getScript(String sourceUrl) {
        return mScripts.get(sourceUrl);
    }

    /**
     * The remote-debugger executor, set when JS is debugged in Chrome.
     */
    public void setExecutor(ProxyJavaScriptExecutor executor) {
        mExecutor = executor;
    }

    public ProxyJavaScriptExecutor getExecutor() {
        return mExecutor;
    }
}
