package com.obdetro.react.v8executor;

/**
 * Whether JS runs on the V8 executor instead of the default one.
 */
public class V8ExecutorManager {
    private static final V8ExecutorManager INSTANCE = new V8ExecutorManager();

    private boolean enabled;

    public static V8ExecutorManager getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
