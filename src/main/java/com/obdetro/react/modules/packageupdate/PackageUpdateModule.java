/*
 * Bridges a resource-package update manager to React Native JavaScript. Constructing the module
 * stores the application context in a static field and registers a callback with the
 * PackageUpdateManager singleton. That callback marks a found app update as pending and forwards
 * it through UpdaterModule. It also pushes ready packages to JS as "updateEvent", but only after
 * onReactInitialized has set the static ready flag. JS-callable methods look up the package keyed
 * by project ID plus "_android", start an update check, and return version data through callbacks.
 */
package com.obdetro.react.modules.packageupdate;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.updater.UpdaterModule;
import com.obdetro.react.utils.EventSender;
import com.obdetro.reswizard.core.PackageEventCallback;
import com.obdetro.reswizard.core.PackageUpdateManager;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.Logger;

import java.util.Collection;

public class PackageUpdateModule extends ReactContextBaseJavaModule {
    public static final String TAG = "PackageUpdateModule";

    /**
     * Static so the static sendEventToJs can reach JS without an instance. Each constructor
     * overwrites it, so at least one module must be constructed before sendEventToJs is called.
     */
    private static ReactContext sReactContext;

    // 标识js是否准备就绪，如果jsThread准备就绪，才允许发送消息给js代码
    private static boolean moduleInitComplete = false;

    public PackageUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sReactContext = getReactApplicationContext();

        // Every construction adds one more callback to the singleton manager.
        PackageUpdateManager.getInstance().addPackageEventCallback(new PackageEventCallback() {
            @Override
            public void onPackagesChanged(Collection<com.obdetro.reswizard.core.model.Package> localPackages,
                    Collection<com.obdetro.reswizard.core.model.Package> remotePackages, String protocol) {
                // Acts only when an app update was found: it flags the update as pending and
                // forwards its info through UpdaterModule rather than this module.
                if (UpdateUtil.newAppInfo != null) {
                    Logger.e(TAG, "更新信息：" + protocol);

                    UpdateUtil.hasPendingUpdate = true;
                    UpdaterModule.sendEventToJs(UpdateUtil.newAppInfo);
                }
            }

            @Override
            public boolean shouldReplace(com.obdetro.reswizard.core.model.Package localPackage,
                    com.obdetro.reswizard.core.model.Package remotePackage) {

                // Returning true lets every remote package replace the local one, whatever their
                // versions.
                return true;
            }

            @Override
            public void onPackageReady(com.obdetro.reswizard.core.model.Package pkg) {
                // Packages that become ready before onReactInitialized are dropped, not queued.
                if (pkg != null && moduleInitComplete) {
                    sendEventToJs(pkg);
                }
            }

            @Override
            public String getName() {
                return TAG;
            }
        });
    }

    @Override
    public String getName() {
        return "RNXPackageModule";
    }

    @Override
    public void onReactInitialized() {
        super.onReactInitialized();
        moduleInitComplete = true;
    }

    @ReactMethod
    public void getCurrentLocalPackageVersion(Callback callback) {
        ReactApplicationContext context = getReactApplicationContext();
        // The version comes back as a string, with "-1" when no package exists; for example,
        // version 12 becomes "12".
        final com.obdetro.reswizard.core.model.Package currentPackage = ResWizard
                .getInstance().getPackage(context.getProjectID() + "_android");
        if (currentPackage == null) {
            callback.invoke(Integer.toString(-1));
        } else {
            callback.invoke(Integer.toString(currentPackage.version));
        }
    }

    @ReactMethod
    public void checkUpdate() {
        PackageUpdateManager.getInstance().checkForUpdate();
    }

    @ReactMethod
    public void getUpdateLocalPackageVersion(Callback callback) {
        String packageKey = sReactContext.getProjectID() + "_android";
        final com.obdetro.reswizard.core.model.Package currentPackage =
                ResWizard.getInstance().getLocalPackage(packageKey);

        if (currentPackage != null) {
            callback.invoke(getWritableMapByPackage(currentPackage));
        } else {
            // Without a local package, JS receives an empty string instead of a map.
            callback.invoke("");
        }
    }

    private static WritableMap getWritableMapByPackage(final com.obdetro.reswizard.core.model.Package currentPackage) {
        WritableMap map = Arguments.createMap();
        map.putString("packageid", currentPackage.packageId);
        map.putInt("version", currentPackage.version);
        map.putInt("type", currentPackage.type);
        return map;
    }

    //////////////////////////////////////////////以下是内部使用的方法 /////////////////////////////////////////

    public static void sendEventToJs(com.obdetro.reswizard.core.model.Package currentPackage) {
        // Uses the project ID together with "updateEvent", and sends the same
        // packageid/version/type map that getUpdateLocalPackageVersion returns.
        EventSender.sendEvent(sReactContext, sReactContext.getProjectID(),
                "updateEvent", getWritableMapByPackage(currentPackage), false);
    }
}
