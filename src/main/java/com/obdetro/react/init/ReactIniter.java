/*
 * A Serializable description of how to launch a React module, built only through Builder. The
 * constructor copies the builder's fields. Outside production it also loads or creates the
 * project's HybridIdDetail from DevPrefs and turns on the debug-button config check; in production
 * both are off. Each instance gets a random uuid. equals and hashCode both use toString, which
 * covers only projectID, moduleName, the progress-dialog flag, the check flag and launchOptions.
 */
package com.obdetro.react.init;

import com.obdetro.react.devsupport.DevPrefs;
import com.obdetro.react.devsupport.HybridIdDetail;
import com.evsafen.GlobalEnv;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public class ReactIniter implements Serializable {
    public static final String INTENT_REACT_INITER = "INTENT_REACT_INITER";
    public final String moduleName;

    public final String projectID;

    public final boolean shouldInitView;
    public final boolean emptyProgressDialog;
    public final HashMap<String, Serializable> launchOptions;
    private static final long serialVersionUID = 8436093094038426302L;
    public final HybridIdDetail debugDetail;
    public final boolean checkDebugButtonConfig;
    /**
     * The only non-final fields, starting as true and null; neither takes part in equality.
     */
    public boolean initSuccess = true;
    public String errorMessage;
    public final int launchImageId;
    public final String uuid;

    private ReactIniter(Builder builder) {
        projectID = builder.projectId;
        moduleName = builder.moduleName;
        launchOptions = builder.launchOptions;
        this.shouldInitView = builder.shouldInitView;
        this.emptyProgressDialog = builder.emptyProgressDialog;
        this.launchImageId = builder.launchImageId;
        // The debug fields depend on the environment at construction time, not at use.
        if (!GlobalEnv.isProduct()) {
            checkDebugButtonConfig = true;
            // projectID is passed through as set, including null when setProjectId was never
            // called.
            debugDetail = DevPrefs.getOrCreateHybridIdDetail(projectID);
        } else {
            checkDebugButtonConfig = false;
            debugDetail = null;
        }
        // A fresh value on each build, so two builds with identical settings differ in uuid yet
        // still compare equal.
        uuid = UUID.randomUUID().toString();
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference gives true; null or a non-ReactIniter gives false; otherwise the
        // toString texts are compared.
        return obj == this ? true : !(obj instanceof ReactIniter) ? false : toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Built from the same string as equals, so equal objects always share a hash.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, projectID "demo" gives the header "================demo================".
        sb.append("================").append(projectID).append("================").append('\n');
        sb.append("moduleName: ").append(moduleName).append('\n');
        sb.append("progressDialog: ").append(emptyProgressDialog ? "emptyProgressDialog" : "defaultProgressDialog").append('\n');
        sb.append("checkDebugButtonConfig: ").append(checkDebugButtonConfig).append('\n');
        sb.append("launchOptions: ").append(launchOptions == null ? "" : launchOptions.toString()).append("\n");
        return sb.toString();
    }

    public static class Builder {
        private String projectId;
        private String moduleName;
        /**
         * shouldInitView defaults to true; the other flags default to false and launchImageId to
         * 0.
         */
        private boolean shouldInitView = true;
        private boolean emptyProgressDialog;
        private HashMap<String, Serializable> launchOptions;
        private int launchImageId;

        public ReactIniter.Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public ReactIniter.Builder setModuleName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        public ReactIniter.Builder setLaunchOptions(HashMap<String, Serializable> launchOptions) {
            this.launchOptions = launchOptions;
            return this;
        }

        public ReactIniter.Builder setEmptyProgressDialog(boolean emptyProgressDialog) {
            this.emptyProgressDialog = emptyProgressDialog;
            return this;
        }

        public ReactIniter.Builder setLaunchImageId(int launchImageId) {
            this.launchImageId = launchImageId;
            return this;
        }

        public ReactIniter.Builder setShouldInitView(boolean shouldInitView) {
            this.shouldInitView = shouldInitView;
            return this;
        }

        /**
         * Each call builds a new instance with a new uuid and, outside production, repeats the
         * DevPrefs lookup.
         */
        public ReactIniter build() {
            return new ReactIniter(this);
        }
    }
}
