package com.obdetro.react.devsupport;

import java.io.Serializable;

/**
 * The JS bundle loading way of one hybrid id. Serializable, because ReactIniter carries it through
 * an Intent extra; stored as JSON by DevPrefs.
 */
public class HybridIdDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    public String hybridId;
    public InitEnvironment curModule = DevConfig.environment;
    public String host;
    public String port = DevConfig.defaultPort;
    public boolean debugInChrome;
    public boolean debugMode;
    public boolean debugFrame;
    public String betaBranch = DevConfig.defaultChannel;

    public HybridIdDetail() {
    }

    public HybridIdDetail(String hybridId) {
        this.hybridId = hybridId;
    }
}
