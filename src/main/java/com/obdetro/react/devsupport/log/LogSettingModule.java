package com.obdetro.react.devsupport.log;

import java.util.HashMap;
import java.util.Map;

/**
 * The developer log settings, stored as JSON in DevPrefs: where logs are uploaded, whether they
 * are sent or printed, and which tags pass.
 */
public class LogSettingModule {
    private String url;
    private boolean canSendLogForServer;
    private boolean canPrintLogForAS;
    private Map<String, Boolean> filterMap = new HashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isCanSendLogForServer() {
        return canSendLogForServer;
    }

    public void setCanSendLogForServer(boolean canSendLogForServer) {
        this.canSendLogForServer = canSendLogForServer;
    }

    public boolean isCanPrintLogForAS() {
        return canPrintLogForAS;
    }

    public void setCanPrintLogForAS(boolean canPrintLogForAS) {
        this.canPrintLogForAS = canPrintLogForAS;
    }

    public Map<String, Boolean> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, Boolean> filterMap) {
        this.filterMap = filterMap;
    }
}
