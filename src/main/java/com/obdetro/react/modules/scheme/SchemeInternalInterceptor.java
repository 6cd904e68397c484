/*
 * Registers the built-in routes on SchemeManager and forwards matched links to a React Native
 * runtime, to the system, or back to a waiting SchemeCallback. SchemeManager.getInstance calls
 * registerInterceptors when it creates the singleton; each interceptor then gets the parsed Uri
 * plus a callbackId that is null when the sender wants no result. Interceptors answer through
 * finishCallback, which takes the callback out of SchemeManager's map, while the React route
 * passes the callbackId to JavaScript in the rnx_internal_receiveScheme event so the answer can
 * come later.
 */
package com.obdetro.react.modules.scheme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.init.LoadingDialogController;
import com.obdetro.react.init.ReactAppInitializer;
import com.obdetro.react.init.ReactInitManager;
import com.obdetro.react.init.ReactInitializer;
import com.obdetro.react.init.ReactIniter;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.info.GidHelper;
import com.evsafen.sdk.utils.ActivityHolder;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ThreadUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 内置的scheme拦截器，负责转发scheme到RN容器，interceptor放在此
 */

public class SchemeInternalInterceptor {

    public static final String TAG = "SchemeInternalInterceptor";

    /**
     * ERROR_ILLEGAL_SCHEME and ERROR_NOT_FOUND are passed both as the callback code and as
     * errorCode inside the data JSON.
     */
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_GENERIC = 100;
    public static final int ERROR_ILLEGAL_SCHEME = 101;//Scheme的类型非法
    public static final int ERROR_NOT_FOUND = 102;//backTo的projectId的应用没有找到

    public void registerInterceptors() {
        // <scheme>://react/<path>?projectId=xxx 转换成 <scheme>://<projectId>/<path>?...
        SchemeManager.addInterceptor(ReactInitializer.scheme + "://react/", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean intercept(Uri uri, String callbackId) {
                String jsModule = uri.getPath();
                String projectId = uri.getQueryParameter("projectId");
                String newScheme = ReactInitializer.scheme + "://" + projectId + jsModule + "?" + uri.getEncodedQuery();
                // The callback is removed under the old id and handed to the new sendScheme call,
                // which stores it under a fresh UUID, so the caller is answered once for the
                // rewritten link; without a callback the null id finds nothing.
                SchemeManager.SchemeCallback callback = SchemeManager.getInstance().callbacks.remove(callbackId);
                Logger.info(TAG, "Transform to new scheme " + newScheme);
                SchemeManager.getInstance().sendScheme(newScheme, callback); // reuse callback
                return true;
            }
        });
        // 格式：(garronix|rnx-xxx)://<projectId>/(open|biz|backTo|goto)?moduleName=xxx
        //      moduleName 缺省时打开名为naive的模块；backTo 要求目标项目已经加载
        SchemeManager.addInterceptor("garronix, rnx-", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean intercept(Uri uri, final String callbackId) {
                final String projectId = uri.getHost();
                String jsModule = uri.getPath(); // 以/开头
                if (jsModule.isEmpty()) {
                    Logger.e(TAG, "Empty scheme path");
                    try {
                        finishCallback(callbackId, ERROR_ILLEGAL_SCHEME, new JSONObject()
                                .put("errorCode", ERROR_ILLEGAL_SCHEME)
                                .put("errorMsg", "backTo的JS环境未找到"));
                    } catch (JSONException e) {
                        // cannot happen
                    }
                    return true;
                }
                final String scheme = jsModule.substring(1);
                if (scheme.equals("open") || scheme.equals("biz") || scheme.equals("backTo") || scheme.equals("goto")) {
                    // backTo only returns to a project that is already loaded; otherwise it fails
                    // with ERROR_NOT_FOUND instead of starting a load.
                    if (scheme.equals("backTo") && !ReactInitManager.getInstance().isLoaded(projectId)) {
                        Logger.e(TAG, "Scheme backTo cannot find complete projectId: " + projectId);
                        try {
                            finishCallback(callbackId, ERROR_NOT_FOUND, new JSONObject()
                                    .put("errorCode", ERROR_NOT_FOUND)
                                    .put("errorMsg", "backTo的JS环境未找到"));
                        } catch (JSONException e) {
                            // cannot happen
                        }
                        return true;
                    }
                    String moduleName = uri.getQueryParameter("moduleName");
                    // An absent or empty moduleName falls back to the module named naive.
                    moduleName = TextUtils.isEmpty(moduleName) ? "naive" : moduleName;
                    final String finalModuleName = moduleName;

                    new ReactAppInitializer() {
                        private boolean dialogShown = false;
                        private LoadingDialogController loadingController;

                        @Override
                        protected ReactIniter createIniter() {
                            // The empty progress dialog is requested only when the project still
                            // has to load and the top activity is a splash activity, such as
                            // SchemeActivity waiting on this link's callback.
                            boolean doSchemeAfterLoaded = !ReactInitManager.getInstance().isLoaded(projectId)
                                    && ActivityHolder.getTopActivity() instanceof BaseSplashActivity;
                            return ReactIniter.getBuilder()
                                    .setModuleName(finalModuleName)
                                    .setProjectId(projectId)
                                    .setShouldInitView(false)
                                    .setEmptyProgressDialog(doSchemeAfterLoaded)
                                    .build();
                        }

                        @Override
                        protected void showProgress(final boolean show) {
                            Activity activity = ActivityHolder.getTopActivity();
                            if (!show && activity != null) {
                                loadingController = new LoadingDialogController();
                                loadingController.show(activity);
                                dialogShown = true;
                            }
                        }

                        @Override
                        protected void onInitComplete() {
                            if (dialogShown) loadingController.dismiss();
                            // The whole link, query included, is decoded before it reaches
                            // JavaScript; the callback stays in SchemeManager until finishCallback
                            // or handleCallback is called with the callbackId sent along.
                            String uriNoCallback = Uri.decode(uri.toString()); // react拿到的scheme也要是decode过的。
                            Logger.info(TAG, "Init finish, send event to rn: scheme=" + uriNoCallback);
                            // The React context comes from the instance manager of the project
                            // this initer was built for.
                            sendSchemeToJs(ReactInitManager.getInstance().getReactInstanceManager(getReactIniter().projectID).getCurrentReactContext()
                                    , uriNoCallback, callbackId);
                        }
                    }.execute();

                }else{
                    // Any other action is rejected with ERROR_ILLEGAL_SCHEME and the callback is
                    // answered at once.
                    Logger.e(TAG, "Illegal scheme " + scheme);
                    try {
                        finishCallback(callbackId, ERROR_ILLEGAL_SCHEME, new JSONObject()
                                .put("errorCode", ERROR_ILLEGAL_SCHEME)
                                .put("errorMsg", "Illegal scheme " + scheme));
                    } catch (JSONException e) {
                        // cannot happen
                    }
                }
                return true;
            }
        });
        // 回传数据：code、callbackId 以及 json 格式的 data
        SchemeManager.addInterceptor(ReactInitializer.scheme + SchemeManager.BACK_DATA_CALLBACK_URL, new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean intercept(Uri uri, String callbackId) {
                // data is decoded and parsed as JSON; if parsing fails, a warning is logged and
                // data stays null.
                String dataString =uri.getQueryParameter("data");
                JSONObject data = null;
                if(!TextUtils.isEmpty(dataString)){
                    String decodeData = Uri.decode(dataString);
                    try {
                        data = new JSONObject(decodeData);
                    } catch (JSONException e) {
                        Logger.warn(TAG, "数据转换异常->" + e.toString());
                    }
                }
                String codeString = uri.getQueryParameter(SchemeManager.CODE_KEY);
                // code defaults to 0 when missing or not an integer, e.g. code=abc gives 0.
                int code = 0;
                if(!TextUtils.isEmpty(codeString)){
                    try{
                        code = Integer.parseInt(codeString);
                    }catch (NumberFormatException e){
                        Logger.warn(TAG, "参数异常->" + e.toString());
                    }
                }
                finishCallback(uri.getQueryParameter(SchemeManager.CALLBACK_ID_KEY), code, data);
                return true;
            }

        });
        // 兜底的转发：不是本应用scheme的交给系统打开
        SchemeManager.addInterceptor("*", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean intercept(Uri uri, String callbackId) {
                if (!uri.toString().startsWith(ReactInitializer.scheme)) {
                    Activity activity = ActivityHolder.getTopActivity();
                    // put callback and backscheme
                    if (callbackId != null) {
                        // Adds the callbackId and backScheme query parameters, the two that
                        // isBackDataUrl requires, with this app's scheme as backScheme.
                        uri = SchemeManager.appendCallbackParams(uri, callbackId, ReactInitializer.scheme);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // If the activity cannot be started, the callback is answered with code 0 and
                    // no data; on success it stays registered.
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        finishCallback(callbackId, 0, null);
                    }
                    return true;
                }
                return false;
            }
        });
        SchemeManager.addInterceptor(ReactInitializer.scheme + "://shell_info/get", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean intercept(Uri uri, String callbackId) {
                // The dialog is posted to the main thread while the callback is answered right
                // away with code 0, before the dialog appears.
                ThreadUtils.getMainHandler().post(showDialogTask);
                finishCallback(callbackId, 0, null);
                return true;
            }

            // A field of this interceptor, so each re-post reuses the same Runnable; it polls
            // every 500 ms, with no limit on attempts, until the top activity is a ReactActivity,
            // and only then shows the dialog.
            Runnable showDialogTask = new Runnable() {
                @Override public void run() {
                    if (!(ActivityHolder.getTopActivity() instanceof ReactActivity)) {
                        // 确保在 RN 页面
                        ThreadUtils.getMainHandler().postDelayed(this, 500);
                    } else {
                        final String gid = GidHelper.getInstance(AppContextHolder.getContext()).getGid();
                        final String vid = GlobalEnv.getVid();
                        new AlertDialog.Builder(ActivityHolder.getTopActivity(),
                                com.facebook.react.R.style.Theme_ReactNative_AppCompat_Light)
                                .setTitle("Shell Info")
                                .setMessage(String.format(Locale.CHINA, "GID: %s\nVID: %s", gid, vid))
                                .setPositiveButton("复制GID", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ClipboardManager clipboard = (ClipboardManager) AppContextHolder.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText(null, gid);
                                        clipboard.setPrimaryClip(clip);
                                    }
                                })
                                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            };
        });
    }

    /**
     * Emits rnx_internal_receiveScheme with the link under url and the callbackId, which is null
     * when no result is expected.
     */
    private static void sendSchemeToJs(ReactContext reactContext, String scheme, String callbackId) {
        WritableMap params = Arguments.createMap();
        params.putString("url", scheme);
        params.putString("callbackId", callbackId);
        Logger.e("Scheme", "给 JS 发送scheme消息: url=" + scheme);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("rnx_internal_receiveScheme", params);
    }
}
