/*
 * Passes package update events from the package update manager to the JavaScript side of the
 * current project, and offers JS methods to query and act on packages. The constructor registers a
 * callback that turns update info, request errors, download progress, failed packages and ready
 * packages into events sent through EventSender under the project's ID. Apart from the error
 * event, nothing is sent until onReactInitialized sets moduleInitComplete. Package IDs are the
 * project ID plus the suffix "_android", and the maps sent to JS carry the ID with that suffix
 * removed. Progress events are throttled per package through nextProgressPercents.
 */
package com.obdetro.react.modules.newupdater;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.SplashLauncher;
import com.obdetro.react.utils.EventSender;
import com.obdetro.reswizard.core.PackageEventCallback;
import com.obdetro.reswizard.core.PackageUpdateManager;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUpdater extends ReactContextBaseJavaModule{

    private static final String TAG = "NewUpdater";
    private static final String APP_AND_JS_UPDATE_EVENT = "appAndJsUpdateEvent";
    private static final String JS_UPDATE_PROGRESS_EVENT = "jsUpdateProgressEvent";
    private static final String JS_DOWNLOAD_FAIL_EVENT = "jsDownloadFailEvent";
    private static final String JS_PKG_HAS_DOWN_NOT_UPDATE_EVENT = "jsPkgHasDownNotUpdateEvent";
    /**
     * Static, so once any instance is initialized the flag reads true for every instance in the
     * process.
     */
    private static boolean moduleInitComplete = false;
    /**
     * Start time of the current progress run, used only for the elapsed-time log when a package
     * reaches 100.
     */
    private static long progressStartTime = 0;

    public NewUpdater(ReactApplicationContext reactContext) {
        super(reactContext);

        PackageUpdateManager.getInstance().addPackageEventCallback(new PackageEventCallback() {
            @Override
            public String getName() {
                // The project ID is part of the name, so callbacks registered by modules of
                // different projects get distinct names.
                return "RNXNewUpdater" + getReactApplicationContext().getProjectID() + "_android";
            }

            @Override
            public void onPackagesChanged(Collection<Package> localPackages, Collection<Package> remotePackages, String updateInfo) {
                // A new round: its downloads report their progress from the start.
                nextProgressPercents.clear();
                // The progress thresholds are cleared even before initialization, but update info
                // reaches JS only once the module is initialized; before that it is dropped, not
                // buffered.
                if (moduleInitComplete) {
                    try {
                        JSONObject updateJson = new JSONObject(updateInfo);
                        // Converts the versions before building the WritableMap, so JS receives,
                        // for example, "12" rather than the number 12.
                        transformToStringVersion(updateJson);
                        WritableMap updateJsonInWritableMap = Arguments.fromJsonObject(updateJson);
                        EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), APP_AND_JS_UPDATE_EVENT, updateJsonInWritableMap, false);
                        Logger.e(TAG, "向js发送更新信息：" + updateInfo + " projectId:" + getReactApplicationContext().getProjectID());
                    } catch (JSONException e) {
                        Logger.e(TAG,"parse updateInfo to jsonObject",e);
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                //向js发送主动请求发生错误的事件
                WritableMap writableMap = Arguments.createMap();
                // Uses the same event name as the update info; a status of -1 marks the failed
                // request and carries no other fields.
                writableMap.putInt("status", -1);
                EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(),
                    APP_AND_JS_UPDATE_EVENT, writableMap, false);
                Logger.e(TAG, "发送获取更新信息请求失败");
            }

            @Override
            public void onProgress(Package aPackage, long downloadedBytes, long totalBytes) {
                if (aPackage != null && moduleInitComplete) {
                    // A fraction from 0 to 1; its whole percent, (int)(100 * percent), is compared
                    // with nextPercent, the next threshold in steps of 5.
                    double percent = (double) downloadedBytes / (double) totalBytes;
                    int nextPercent = 0;
                    if (nextProgressPercents.containsKey(aPackage.packageId)) {
                        nextPercent = nextProgressPercents.get(aPackage.packageId);
                    }
                    // Progress below the last step sent is a new download of the package.
                    if ((int) (100 * percent) < nextPercent - 5) {
                        nextPercent = 0;
                    }
                    // A threshold of 0 marks the first report of a download run, so the start time
                    // is recorded here.
                    if (nextPercent == 0) {
                        Logger.e(TAG, "向js发送下载进度");
                        Logger.e(TAG, "totalBytes:" + totalBytes);
                        progressStartTime = System.currentTimeMillis();
                        Logger.e(TAG, "startTime:" + progressStartTime);
                    }
                    // Example with reports at 12%, 13%, 15%, 100% and 100%. 12 sends and stores
                    // 12/5*5+5 = 15. 13 is skipped. 15 sends and stores 20. 100 sends, logs the
                    // elapsed time and stores 101. The repeated 100 is below 101 and skipped. A
                    // later report at 3% is below 101 - 5, so the threshold resets to 0 and the
                    // restart is sent and timed.
                    if ((int) (100 * percent) >= nextPercent) {
                        WritableMap writablePkgMap = getWritablePkgMap(aPackage, percent);
                        EventSender.sendEvent(getReactApplicationContext(),
                            getReactApplicationContext().getProjectID(), JS_UPDATE_PROGRESS_EVENT, writablePkgMap, false);
                        if ((int) (100 * percent) < 100) {
                            nextPercent = (int) (100 * percent) / 5 * 5 + 5;
                            nextProgressPercents.put(aPackage.packageId, nextPercent);
                        } else {
                            long endTime = System.currentTimeMillis();
                            Logger.e(TAG, "endTime:" + endTime);
                            Logger.e(TAG, "时间差：" + (endTime - progressStartTime));
                            // Past 100: the last report of a download repeats 100 and is not sent again.
                            nextProgressPercents.put(aPackage.packageId, 101);
                        }
                    }
                }
            }

            @Override
            public void onPackageError(Package aPackage, String message) {
                if (aPackage != null && moduleInitComplete) {
                    // The map sent carries the package's project ID and its version as a string.
                    sendEventToJs(JS_DOWNLOAD_FAIL_EVENT, aPackage);
                    Logger.e(TAG, "向js发送加载失败的离线包信息:" + getWritablePkgMap(aPackage) );
                }
            }

            @Override
            public void onPackageReady(Package aPackage) {
                if (aPackage != null && moduleInitComplete) {
                    sendEventToJs(JS_PKG_HAS_DOWN_NOT_UPDATE_EVENT, aPackage);
                    Logger.e(TAG, "向js发送已下载未加载的离线包信息:" + getWritablePkgMap(aPackage));
                }
            }
        });
    }

    /**
     * 将更新信息中的版本转化成String型
     */
    private void transformToStringVersion(JSONObject updateJson) {
        // Walks data.packageUpdateInfo and replaces each item's "version" with its String form, in
        // place. A missing "data" or "packageUpdateInfo" makes getJSONObject or getJSONArray
        // throw; the exception is logged, and items already converted stay converted.
        try {
            if (updateJson != null) {
                JSONObject dataObject = updateJson.getJSONObject("data");
                if (dataObject != null) {
                    JSONArray packageUpdateInfoArray = dataObject.getJSONArray("packageUpdateInfo");
                    if (packageUpdateInfoArray != null) {
                        for (int i = 0; i < packageUpdateInfoArray.length(); i++) {
                            JSONObject updateObject = packageUpdateInfoArray.getJSONObject(i);
                            if (updateObject.has("version")) {
                                // remove returns the old value, so a numeric 3 is put back as "3"
                                // under the same key.
                                updateObject.put("version", String.valueOf(updateObject.remove("version")));
                            }
                        }
                        return;
                    }
                }
                return;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Error while parse update json", e);
        }
    }

    @Override
    public String getName() {
        return "RNXNewUpdater";
    }

    @Override
    public void onReactInitialized() {
        super.onReactInitialized();
        // Runs after the constructor has registered the callback; events that arrive earlier are
        // not sent, except errors.
        moduleInitComplete = true;
    }

    @ReactMethod
    public void getCachedUpdateInfo(Promise promise){
        // The string returned by getServerUrl is parsed as the update JSON and gets the same
        // version conversion as pushed updates. An empty string or unparseable content resolves
        // null rather than rejecting.
        String cachedInfo = ResWizard.getInstance().getServerUrl();
        if(TextUtils.isEmpty(cachedInfo)){
            promise.resolve(null);
        }else {
            try {
                JSONObject cacheJson = new JSONObject(cachedInfo);
                transformToStringVersion(cacheJson);
                WritableMap infoInWritableMap = Arguments.fromJsonObject(cacheJson);
                promise.resolve(infoInWritableMap);
                Logger.e(TAG,"js获取内存中的更新信息："+cachedInfo);
            } catch (JSONException e) {
                Logger.e(TAG,"parse jsonobject error!",e);
                promise.resolve(null);
            }

        }
    }

    @ReactMethod
    public void checkUpdate(){
        Logger.e(TAG,"js主动调用发送获取更新信息的请求");
        ResWizard.getInstance().checkForUpdate();
    }
    /**
     * JS主动获取当前项目已下载但未加载的离线包
     */
    @ReactMethod
    public void checkJsOfflinePkgNotUpdate(Promise promise) {
        String projectId = getReactApplicationContext().getProjectID();
        String packageId = projectId + "_android";
        // getLocalPackage is the lookup used by both "not update" methods; the "has update"
        // methods call getPendingPackage instead.
        Package pendingPackage = ResWizard.getInstance().getLocalPackage(packageId);
        if (pendingPackage != null) {
            Logger.e(TAG,"js获取当前业务已下载但未加载的离线包：packageId:"+pendingPackage.packageId+" version:"+pendingPackage.version);
            promise.resolve(getWritablePkgMap(pendingPackage));
        } else {
            // When no package is found, the promise resolves with a map whose version is "0"
            // rather than with null, so JS always receives projectId and version.
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    /**
     * JS主动获取原生已下载未更新的其他业务的离线包
     */
    @ReactMethod
    public void checkOtherJsOfflinePkgNotUpdate(String projectId, Promise promise) {
        String packageId = projectId + "_android";
        Package pendingPackage = ResWizard.getInstance().getLocalPackage(packageId);
        if (pendingPackage != null) {
            promise.resolve(getWritablePkgMap(pendingPackage));
            Logger.e(TAG,"js主动获取其他业务未更新的离线包：packageid:"+pendingPackage.packageId+"version:"+pendingPackage.version);
        } else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    /**
     * JS需要判断当前业务是否更新了离线包
     */
    @ReactMethod
    public void checkJsOfflinePkgHasUpdate(Promise promise) {
        String projectId = getReactApplicationContext().getProjectID();
        String packageId = projectId + "_android";
        Package pendingPackage = ResWizard.getInstance().getPendingPackage(packageId);
        // 业务更新离线包判断依据为 packageid 不为null的，离线包的version和projectID
        if (pendingPackage != null) {
            Logger.e(TAG, "js获取当前业务已加载的离线包: packageId:" + pendingPackage.packageId + " version:" + pendingPackage.version );
            promise.resolve(getWritablePkgMap(pendingPackage));
        } else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    /**
     * JS主动获取已经更新的其他业务的离线包
     */
    @ReactMethod
    public void checkOtherJsOfflinePkgHasUpdate(String projectId, Promise promise) {
        String packageID = projectId + "_android";
        Package pendingPackage = ResWizard.getInstance().getPendingPackage(packageID);
        if (pendingPackage != null) {
            promise.resolve(getWritablePkgMap(pendingPackage));
        } else {
            promise.resolve(getWritableNullPkgMap(packageID));
        }
    }

    @ReactMethod
    public void reloadJsPackage(){
        Logger.e(TAG, "js调用软重启");
        // The availability result only decides whether a warning is logged; the splash for the
        // project is launched either way.
        if(!ResWizard.getInstance().isPackageAvailable(getReactApplicationContext().getProjectID()+"_android")){
            Logger.w("Replace qp package fail!!");
        }

        SplashLauncher.launchSplash(getReactApplicationContext().getProjectID());
    }

    @ReactMethod
    public void replaceSinglePkg(String projectId) {
        String packageId = projectId + "_android";
        // The result of isPackageAvailable only chooses between a debug log and a raw UE log line;
        // nothing is returned to JS.
        if(ResWizard.getInstance().isPackageAvailable(packageId)){
            Logger.e(TAG,"replace single package:"+packageId);
        }else {
            UELogger.getInstance(AppContextHolder.getContext()).logRaw("Replace qp package fail: packageid:"+packageId);
        }
    }

    @ReactMethod
    public void updateAppImmediatelyWithDownloadUrl(String updateUrl, boolean forceUpdate, Callback callback){
        NewAppInfo newAppInfo = new NewAppInfo();
        newAppInfo.forceUpdate = forceUpdate;
        newAppInfo.updateUrl = updateUrl;
        // The current activity may be null here; it is passed as it is, together with the new app
        // info.
        UpdateUtil updateUtil = new UpdateUtil(getCurrentActivity(),newAppInfo);
        updateUtil.downloadApk(updateUrl);
        // Invoked with no arguments right after downloadApk returns; it carries no result of the
        // download.
        callback.invoke();
    }

    public void sendEventToJs(String eventName, Package newPackage) {
        EventSender.sendEvent(getReactApplicationContext(),
            getReactApplicationContext().getProjectID(), eventName, getWritablePkgMap(newPackage), false);
    }

    /**
     * Used for failure, ready and query replies; the overload below sends the progress fraction in
     * place of the version.
     */
    private static WritableMap getWritablePkgMap(Package newPackage) {
        WritableMap packageUpdateInfoMap = Arguments.createMap();
        packageUpdateInfoMap.putString("projectId", getProjectId(newPackage.packageId));
        packageUpdateInfoMap.putString("version",String.valueOf(newPackage.version));
        return packageUpdateInfoMap;
    }
    private static WritableMap getWritablePkgMap(Package newPackage, double percent) {
        WritableMap packageUpdateInfoMap = Arguments.createMap();
        packageUpdateInfoMap.putString("projectId", getProjectId(newPackage.packageId));
        packageUpdateInfoMap.putDouble("percent", percent);
        return packageUpdateInfoMap;
    }
    /**
     * The version "0" stands for "no package" in replies to JS.
     */
    private static WritableMap getWritableNullPkgMap(String packageId) {
        WritableMap packageUpdateInfoMap = Arguments.createMap();
        packageUpdateInfoMap.putString("projectId", getProjectId(packageId));
        packageUpdateInfoMap.putString("version", "0");
        return packageUpdateInfoMap;
    }

    /**
     * replace removes every occurrence of "_android"; for example, "shop_android" becomes "shop".
     */
    private static String getProjectId(String packageId) {
        // projectName_android
        return packageId.replace("_android","");
    }

    /**
     * Maps a package ID to the next whole percent at which a progress event is sent; 101 marks a
     * download that has already reported 100. It is static and shared by all instances.
     */
    private static Map<String,Integer> nextProgressPercents = Collections.synchronizedMap(new HashMap<String, Integer>());

}
