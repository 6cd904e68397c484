/*
 * Bridges app-update and offline-package state to JavaScript as the RNXUpdater module. App-update
 * info that arrives through the static sendEventToJs is buffered until onReactInitialized marks
 * the module ready, and is then emitted as updateEvent. Package events from PackageUpdateManager
 * are forwarded as localPackageUpdated and jsSourceUpdateEvent. The readiness flag, the pending
 * app info and the React context are static, so every instance shares them. JavaScript can also
 * query pending updates, start an APK download and relaunch its splash screen.
 */
package com.obdetro.react.modules.updater;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.SplashLauncher;
import com.obdetro.react.utils.EventSender;
import com.obdetro.reswizard.core.PackageEventCallback;
import com.obdetro.reswizard.core.PackageUpdateManager;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.Logger;

public class UpdaterModule extends ReactContextBaseJavaModule {
    /**
     * Set once onReactInitialized runs and never reset here; it gates both sendEventToJs and
     * onPackageReady.
     */
    private static boolean moduleInitComplete = false;
    private static ReactContext sReactContext;
    /**
     * Holds at most one app update received before initialization; a later one replaces the
     * earlier.
     */
    private static NewAppInfo sPendingAppInfo;
    private final static String TAG = UpdaterModule.class.getSimpleName();
    private static final String EVENT_KEY_STATUS = "status";
    private static final String EVENT_KEY_VERSION = "version";
    private static final String EVENT_KEY_FORCE = "forceUpdate";
    private static final String EVENT_KEY_NEW_VERSION = "newVersion";
    private static final String EVENT_KEY_UPDATE_URL = "updateUrl";
    private static final String EVENT_KEY_UPDATE_MESSAGE = "updateMessage";
    private static final String EVENT_KEY_PACKAGE_ID = "packageid";
    private static final String EVENT_KEY_PACKAGE_TYPE = "type";

    public UpdaterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Overwritten by each new instance, so sendEventToJs targets the most recently created
        // module's context.
        sReactContext = getReactApplicationContext();
        PackageUpdateManager.getInstance().addPackageEventCallback(new PackageEventCallback() {
            @Override
            public String getName() {
                // The callback name embeds the project id, so project demo gives
                // UpdaterModeldemo_android.
                return "UpdaterModel" + getReactApplicationContext().getProjectID() + "_" + "android";
            }

            @Override
            public boolean shouldReplace(Package oldPackage, Package newPackage) {
                return true;
            }

            @Override
            public void onPackageRemoved(Package removed) {

                EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "localPackageUpdated", getWritableMapByLocalPackage(removed, "update"), false);
                Logger.e(TAG, "向js发送已经更新的离线包的信息：" + removed.version);
            }

            @Override
            public void onPackageReady(Package readyPackage) {
                // Package-ready events that arrive before onReactInitialized are dropped, not
                // buffered as app updates are.
                if (readyPackage != null && UpdaterModule.moduleInitComplete) {

                    // Two events go out: localPackageUpdated with type update and the version,
                    // then jsSourceUpdateEvent with the package id stripped of _android and the
                    // version.
                    EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "localPackageUpdated", getWritableMapByLocalPackage(readyPackage, "update"), false);

                    Logger.e(TAG, "向js发送已下载未加载的离线包信息：" + readyPackage.packageId);
                    WritableMap map = getWritableMapByPackage(readyPackage);
                    EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "jsSourceUpdateEvent", map, false);

                }
            }
        });
    }

    @Override
    public String getName() {
        return "RNXUpdater";
    }

    @Override
    public void onReactInitialized() {
        super.onReactInitialized();
        // Set before sending the pending info, because sendEventToJs re-buffers instead of
        // emitting while this flag is false.
        moduleInitComplete = true;
        if (sPendingAppInfo != null) {
            sendEventToJs(sPendingAppInfo);
            Logger.e(TAG, "rnx启动完毕，向js发送app更新信息: updateUrl:" + sPendingAppInfo.updateUrl + " force:"
                    + sPendingAppInfo.forceUpdate);
        }
    }

    /**
     * js bridge.
     */
    @ReactMethod
    public void checkAppUpgrade(Promise promise) {
        // Resolves only when UpdateUtil reports a pending update and also holds its info; both
        // other cases reject with the same error code.
        if (UpdateUtil.hasPendingUpdate) {
            if (UpdateUtil.newAppInfo != null) {
                promise.resolve(getWritableMapByAppInfo(UpdateUtil.newAppInfo));
                Logger.e(TAG, "js获取App更新信息: updateUrl:" + UpdateUtil.newAppInfo.updateUrl + " force:"
                        + UpdateUtil.newAppInfo.forceUpdate);
            } else {
                promise.reject("error");
            }
        } else {
            promise.reject("error");
        }
    }

    @ReactMethod
    public void checkJsOfflinePackageUpdate(Promise promise) {
        // Builds the local package id for this project, such as demo_android.
        String packageId = getReactApplicationContext().getProjectID() + "_" + "android";
        Package aPackage = ResWizard.getInstance()
                .getLocalPackage(packageId);
        Logger.e(TAG, "js获取未当前业务已下载但加载的离线包");
        if (aPackage != null) {
            promise.resolve(getWritableMapByPackage(aPackage));
        } else {
            // With no local package the promise still resolves, carrying the bare project id and
            // an empty version string instead of the integer version used above.
            WritableMap map = Arguments.createMap();
            map.putString(EVENT_KEY_PACKAGE_ID, getReactApplicationContext().getProjectID());
            map.putString(EVENT_KEY_VERSION, "");
            promise.resolve(map);
        }
    }

    @ReactMethod
    public void updateAppImmediatelyWithDownloadUrl(String updateUrl, boolean force, Callback callback) {
        NewAppInfo appInfo = new NewAppInfo();
        appInfo.forceUpdate = force;
        appInfo.updateUrl = updateUrl;
        // The callback fires right after downloadApk returns, with no arguments, so it carries no
        // download result.
        UpdateUtil updateUtil = new UpdateUtil(getCurrentActivity(), appInfo);
        updateUtil.downloadApk(updateUrl);
        callback.invoke();
    }

    @ReactMethod
    public void reloadJsPackage() {
        Logger.e(TAG, "js调用软重启");
        String packageId = getReactApplicationContext().getProjectID() + "_" + "android";
        // An unavailable package is only logged; the splash relaunch runs either way.
        if (!ResWizard.getInstance().isPackageAvailable(packageId)) {
            Logger.print("Replace qp package fail!!");
        }
        SplashLauncher.launchSplash(getReactApplicationContext().getProjectID());
    }

    public static boolean isModuleInitComplete() {
        return moduleInitComplete;
    }

    /**
     * Can be called before any React bridge exists; null info is ignored.
     */
    public static void sendEventToJs(NewAppInfo appInfo) {
        if (appInfo != null) {
            if (!moduleInitComplete) {
                UpdaterModule.sPendingAppInfo = appInfo;
                Logger.e(TAG, "rnx未启动完成，缓存app更新信息");
            } else {
                EventSender.sendEvent(sReactContext, sReactContext.getProjectID(), "updateEvent", getWritableMapByAppInfo(appInfo), false);
            }
        }
    }

    private static WritableMap getWritableMapByAppInfo(NewAppInfo appInfo) {
        WritableMap map = Arguments.createMap();
        map.putString(EVENT_KEY_NEW_VERSION, appInfo.version);
        map.putString(EVENT_KEY_UPDATE_MESSAGE, appInfo.updateMessage);
        map.putString(EVENT_KEY_UPDATE_URL, appInfo.updateUrl);
        map.putBoolean(EVENT_KEY_FORCE, appInfo.forceUpdate);
        // Status is always 0 in app-update maps.
        map.putInt(EVENT_KEY_STATUS, 0);
        return map;
    }

    private static WritableMap getWritableMapByPackage(Package pkg) {
        WritableMap map = Arguments.createMap();
        // The package id is reported without its _android suffix, so demo_android becomes demo.
        map.putString(EVENT_KEY_PACKAGE_ID, getProjectId(pkg.packageId));
        map.putInt(EVENT_KEY_VERSION, pkg.version);
        return map;
    }

    private static WritableMap getWritableMapByLocalPackage(Package pkg, String type) {
        WritableMap map = Arguments.createMap();
        map.putString(EVENT_KEY_PACKAGE_TYPE, type);
        map.putInt(EVENT_KEY_VERSION, pkg.version);
        return map;
    }

    private static String getProjectId(String bundlePkgId) {

        // Removes every occurrence of _android, not only a trailing one.
        return bundlePkgId.replace("_android", "");
    }
}
