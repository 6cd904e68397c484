// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * The executor that hands JavaScript to a JavaJSExecutor (the remote debugger).
 */
public class ProxyJavaScriptExecutor {

    public static class Factory {
        private final JavaJSExecutor.Factory mJavaJSExecutorFactory;

        public Factory(JavaJSExecutor.Factory javaJSExecutorFactory) {
            mJavaJSExecutorFactory = javaJSExecutorFactory;
        }

        public ProxyJavaScriptExecutor create() throws Exception {
            return new ProxyJavaScriptExecutor(mJavaJSExecutorFactory.create());
        }
    }

    private final JavaJSExecutor mJavaJSExecutor;

    public ProxyJavaScriptExecutor(JavaJSExecutor javaJSExecutor) {
        mJavaJSExecutor = javaJSExecutor;
    }

    public JavaJSExecutor getJavaJSExecutor() {
        return mJavaJSExecutor;
    }
}
