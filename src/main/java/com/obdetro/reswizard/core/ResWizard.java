/*
 * Singleton entry point for serving packaged resources. init builds the updater and the scan,
 * security and update managers from a Builder, fills the package and resource tables under LOCK,
 * installs the preload asset packages and then starts security checks. openResource maps a URL to
 * a Resource by host and path, finds the Package it belongs to, verifies that package on first use
 * and returns a bounded stream into the package file. Most query methods delegate to
 * PackageUpdateManager, so they need init to have run first.
 */
package com.obdetro.reswizard.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.obdetro.reswizard.update.QpWaitingUpdater;
import com.obdetro.reswizard.update.ResWizardUpdater;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;
import com.evsafen.sdk.utils.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResWizard {

    public static final String TAG = "ResWizard";
    static ResWizard INSTANCE = new ResWizard();
    /**
     * Guards the packages and resources maps in init and openResource.
     */
    static final Object LOCK = new Object();

    private ResWizard() {
    }

    String uidKey;
    Map<String /* packageId */, Package> packages = new HashMap<>();
    /**
     * Keyed by ResUtils.getHostAndPath of the resource URL. Each value's hybridID is a key into
     * packages.
     */
    Map<String /* host + path */, Resource> resources = new HashMap<>();
    /**
     * Held only during init; it is nulled once the preload packages are installed.
     */
    private Set<String> preloadIds;
    boolean debuggable;
    String appKey;
    String appSecret;
    String serverHost;
    String rootPath;

    PackageScanManager scanManager;
    PackageUpdateManager updateManager;
    ResWizardUpdater updater;

    PackageSecurityManager verifier;

    /**
     * Gathers settings for init, which reads the private fields directly because there is no build
     * method. Defaults are rootPath "", uidKey "uid", debuggable true and autoUpdate false.
     */
    public static class Builder {
        private boolean autoUpdate;
        private String appKey;
        private String appSecret;
        private String serverHost;
        private String rootPath = "";
        private String uidKey = "uid";
        private String channel;
        private boolean debuggable = true;
        private Set<String> preloadIds = new HashSet<>();
        private List<PackageEventCallback> listeners = new ArrayList<>();

        public Builder setAutoUpdate(boolean autoUpdate) {
            this.autoUpdate = autoUpdate;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }


        public Builder setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder setServerHost(String serverHost) {
            this.serverHost = serverHost;
            return this;
        }

        public Builder setRootPath(String rootPath) {
            this.rootPath = rootPath;
            return this;
        }

        public Builder setUidKey(String uidKey) {
            this.uidKey = uidKey;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder addListener(PackageEventCallback listener) {
            listeners.add(listener);
            return this;
        }

        /**
         * Kept in a set, so a repeated id is installed only once.
         */
        public Builder addPreloadId(String preloadId) {
            preloadIds.add(preloadId);
            return this;
        }

        public Builder setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }
    }

    public static ResWizard getInstance() {
        return INSTANCE;
    }

    public void init(final Application application,
                     Builder builder) {
        // These checks run only when Java assertions are enabled at runtime.
        assert builder.channel != null;
        assert builder.appKey != null;
        assert builder.appSecret != null;
        QpWaitingUpdater.init();
        updater = new ResWizardUpdater();
        updater.start();
        // Must be added before builder.listeners is handed to updateManager.init below, so that
        // the updater also receives package events.
        builder.addListener(updater.getUpdateListener());
        //通道
        PackageUpdateManager.channel = builder.channel;
        final Context appContext = application.getApplicationContext();
        // Runs before the managers are constructed, so the static context and assets in ResUtils
        // are already set when they are created.
        ResUtils.init(appContext);
        scanManager = new PackageScanManager(appContext);
        //安全管理
        verifier = new PackageSecurityManager(appContext);
        updateManager = PackageUpdateManager.getInstance();
        updateManager.init(appContext, builder.listeners, builder.autoUpdate);
        preloadIds = builder.preloadIds;
        appKey = builder.appKey;
        appSecret = builder.appSecret;
        serverHost = builder.serverHost;
        rootPath = builder.rootPath;
        uidKey = builder.uidKey;
        debuggable = builder.debuggable;
        //加载QP的包信息
        synchronized (LOCK) {
            // Filling both maps under LOCK means openResource on another thread never sees a
            // half-loaded table.
            scanManager.loadPackages(packages, resources);
        }
        //内置资源进行安装
        for (String preloadId : preloadIds) {
            scanManager.installAssetPackage(preloadId);
        }
        preloadIds = null;
        // Starts only after the tables are loaded and the preload packages are installed.
        verifier.startChecks();
    }

    public InputStream openResource(String resId) {
        if (TextUtils.isEmpty(resId)) {
            return null;
        }
        String hostAndPath = ResUtils.getHostAndPath(resId);
        if (hostAndPath == null) {
            return null;
        }
        synchronized (ResWizard.LOCK) {
            Resource res = resources.get(hostAndPath);
            if (res == null) {
                return null;
            }
            Package pm = packages.get(res.hybridID);
            if (pm == null) {
                return null;
            }
            // 0: 尚未校验, 1: 校验通过
            switch (pm.isSecurity) {
                case PackageSecurityManager.STATE_UNCHECKED:
                    boolean valid = verifier.checkPackage(pm);
                    if (valid) {
                        Logger.info("QP>ResWizard", "Get resource: " + res.fingerPrint());
                        ++pm.isLoaded;
                        return res.createInputStream();
                    } else {
                        return null;
                    }
                case PackageSecurityManager.STATE_PASSED:
                    ++pm.isLoaded;
                    Logger.info("QP>ResWizard", "Get resource: " + res.fingerPrint());
                    return res.createInputStream();
                default:
                    return null;
            }
        }
    }

    /**
     * Reads the table loaded by init, whereas getLocalPackage asks PackageUpdateManager.
     */
    public Package getPackage(String packageId) {
        return packages.get(packageId);
    }

    public Package getLocalPackage(String packageId) {
        return TextUtils.isEmpty(packageId) ? null : updateManager.getLocalPackage(packageId);
    }

    public Package getPendingPackage(String packageId) {
        return TextUtils.isEmpty(packageId) ? null : updateManager.getPendingPackage(packageId);
    }

    public Map<String, Package> getAllPackages() {
        return updateManager.getAllPackages();
    }

    /**
     * Returns the live map itself, so any change a caller makes alters the lookups in
     * openResource.
     */
    public Map<String,Package> getPackageMap(){
        return packages;
    }

    public String getServerUrl() {
        return updateManager.getServerUrl();
    }

    public void checkForUpdate() {
        updateManager.checkForUpdate();
    }

    /**
     * An empty id returns false without querying the update manager.
     */
    public boolean isPackageAvailable(String packageId) {
        return TextUtils.isEmpty(packageId) ? false : updateManager.isPackageAvailable(packageId);
    }

    /**
     * Restores the force mode kept from the last run and announces it again; called once at start,
     * after the start's suspension listener has subscribed.
     */
    public void restoreForceUpdate() {
        updater.restoreForceUpdate();
    }

    public void reset() {
        updateManager.reset();
    }

}
