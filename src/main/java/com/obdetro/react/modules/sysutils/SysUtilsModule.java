/*
 * Bridges device and system facilities to JavaScript under the name RNXSysUtils: screen
 * brightness, orientation and system bars, music volume, APK install, file deletion, device
 * identifiers and environment constants. Brightness and orientation work on the current Activity's
 * window and reject when no Activity is attached. After React initializes, two receivers on the
 * application turn headset and music-volume broadcasts into "systemRouteUpdate" and
 * "systemVolumeUpdate" events; they are unregistered when the instance is destroyed. Landscape
 * hides the system bars and registers a listener that reapplies that on resume, and portrait
 * removes it.
 */
package com.obdetro.react.modules.sysutils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactInitializer;
import com.obdetro.react.utils.EventSender;
import com.obdetro.react.utils.FileUriUtils;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.info.GidHelper;
import com.evsafen.sdk.info.ServerTimeHolder;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.DeviceIdProvider;
import com.evsafen.sdk.utils.DeviceInfoUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.NetworkTypeUtils;
import com.evsafen.sdk.utils.ThreadUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 系统设置相关修改处理
 */
public class SysUtilsModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SysUtilsModule";

    /**
     * Application context stored at construction; used by the sound effect player and by file-URI
     * resolution in deleteFile.
     */
    private Context mContext;
    /**
     * Version name and code are read once from the package info; if the lookup fails they stay
     * null and 0, and getConstants exports those defaults.
     */
    private String mVersionName;
    private int mVersionCode;

    /**
     * Created lazily on the first switch to landscape and then reused; added on each landscape
     * switch and removed on the way back to portrait.
     */
    private LifecycleEventListener restorer;
    /**
     * Both receivers are created in onReactInitialized and registered on the application rather
     * than on an Activity.
     */
    private BroadcastReceiver headSetStateReceiver;
    private BroadcastReceiver volumeChangeReceiver;

    public SysUtilsModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
        // A missing package is only logged, so the constructor doesn't throw and the version
        // fields keep their defaults.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            if (info != null) {
                mVersionCode = info.versionCode;
                mVersionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return "RNXSysUtils";
    }

    @Override
    public void onReactInitialized() {
        super.onReactInitialized();
        // Registration happens once per React instance; the matching unregistration is in
        // onCatalystInstanceDestroy.
        registerHeadSetStateReceiver();
        registerVolumeChangedReceiver();
    }

    /**
     * The receivers hold this React context, so they go with it; a new context registers its own.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // headSetStateReceiver stands as the check for both receivers, since onReactInitialized
        // registers them together.
        if (headSetStateReceiver != null) {
            AppContextHolder.getApplication().unregisterReceiver(headSetStateReceiver);
            AppContextHolder.getApplication().unregisterReceiver(volumeChangeReceiver);
        }
    }


    /**
     * 获取当前设备的ID
     */
    @ReactMethod
    public void getDeviceId(Callback callback) {
        callback.invoke(DeviceIdProvider.getDeviceId());
    }

    /**
     * 获取当前Wifi的BSSID（无线路由器MAC地址）
     */
    @ReactMethod
    public void getBSSID(Callback callback) {
        // Reads through the application context, so no Activity needs to be attached.
        callback.invoke(NetworkTypeUtils.getBssid(AppContextHolder.getContext()));
    }

    /**
     * 播放声音反馈
     */
    @ReactMethod
    @Deprecated
    public void playSoundEffect(String effect) {
        // The effect argument is ignored; the same player call runs for every value.
        SoundEffectPlayer.getInstance(mContext).play();
    }

    /**
     * 获取屏幕亮度，范围[0,255]，-1表示使用系统亮度
     */
    @ReactMethod
    public void getScreenBrightness(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(new Error("not attached activity"));
                } else {
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
                    // BRIGHTNESS_OVERRIDE_NONE means the window follows the system setting, so the
                    // answer is read from system settings instead.
                    if (params.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                        getSystemBrightness(promise);
                    } else {
                        // Window brightness is a float in 0..1; it is scaled to 0..255 and
                        // truncated, e.g. 0.5 gives 127.
                        promise.resolve((int) (params.screenBrightness * 255));
                    }
                }
            }
        });
    }

    /**
     * 安装APP，传入APP名称
     */
    @ReactMethod
    public void installAPP(String fileName, String path, Promise promise) {
        if (TextUtils.isEmpty(fileName)) {
            promise.reject("fileName cannot be null!!!");
        } else {
            // The APK is looked up as fileName inside the cache directory chosen by path; only an
            // existing file goes on to install.
            String appCacheDir = FileUtil.getCacheDirPath(getReactApplicationContext(), path);
            File file = new File(appCacheDir, fileName);
            if (file != null && file.exists()) {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(new Error("not attached activity"));
                    return;
                }
                // Resolving "succ" means the installer screen was started, not that installation
                // finished.
                install(activity, file);
                promise.resolve("succ");
            } else {
                promise.reject("the file is not exists");
            }
        }
    }

    /**
     * Launches the system package installer for the given APK, choosing how the file is exposed by
     * API level.
     */
    static void install(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider",//与清单文件中的authorities保持一致
                    file);
            //Granting Temporary Permissions to a URI
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(installIntent);
        } else {
            // Below API 24 a plain file URI is passed to ACTION_VIEW, and NEW_TASK lets the
            // install screen start from any context.
            Uri apkUri = Uri.fromFile(file);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);
        }
    }

    /**
     * Resolves the system brightness in 0..255 when the mode is manual and -1 when automatic
     * brightness is on; it rejects if either setting is missing.
     */
    private void getSystemBrightness(Promise promise) {
        ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
        try {
            int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                promise.resolve(Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS));
            } else {
                promise.resolve(-1);
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.error(TAG, "getScreenBrightness error", e);
            promise.reject(e);
        }
    }

    /**
     * 设置屏幕亮度，范围[0-255]，独立于系统亮度
     *
     * promise返回设置前的亮度，-1表示使用系统亮度
     */
    @ReactMethod
    public void setScreenBrightness(final int brightness, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(new Error("not attached activity"));
                } else {
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();

                    // The old value is captured before overwriting, so the promise reports the
                    // brightness in effect before this call.
                    float previousBrightness = params.screenBrightness;
                    // Maps 0..255 onto the window's 0..1 scale, e.g. 128 becomes about 0.502; the
                    // input is not clamped here.
                    params.screenBrightness = brightness / 255.f;
                    window.setAttributes(params);

                    // A window override doesn't change the system setting, so reading it after
                    // setAttributes still yields the value that applied before (or -1 for
                    // automatic).
                    if (previousBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                        getSystemBrightness(promise);
                    } else {
                        promise.resolve((int) (previousBrightness * 255));
                    }
                }
            }
        });
    }

    /**
     * 修改回系统亮度
     */
    @ReactMethod
    public void recoverScreenBrightness(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    promise.reject(new Error("not attached activity"));
                } else {
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Clearing the override hands brightness back to the system, so
                    // getScreenBrightness will then read from system settings.
                    params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    window.setAttributes(params);
                    promise.resolve(true);
                }
            }

        });
    }

    /**
     * 重启app
     */
    @ReactMethod
    public void restartApp() {
        DeviceInfoUtil.restart(getReactApplicationContext());
    }


    /**
     * 获取Gid
     */
    @ReactMethod
    public void getGId(final Callback callback) {
        // The callback fires when GidHelper reports the id, which may be after this method has
        // returned.
        GidHelper.getInstance(getReactApplicationContext()).whenReady(new GidHelper.GidCallback() {
            @Override
            public void onGid(String gid) {
                callback.invoke(gid);
            }
        });
    }

    /**
     * 获取服务器时间戳
     *
     * @param callback 参数为时间戳
     */
    @ReactMethod
    public void getServerTime(Callback callback) {
        // The bridge can't carry a long, so the timestamp is passed to JavaScript as a double.
        callback.invoke((double) ServerTimeHolder.getServerTime());
    }

    @Override
    public Map<String, Object> getConstants() {
        // Fixed device and build values come first; putAll runs last, so an environment entry with
        // the same key replaces any of them.
        Map<String, Object> constants = new HashMap<>();
        constants.put("pid", GlobalEnv.getPid());
        constants.put("vid", GlobalEnv.getVid());
        constants.put("versionName", mVersionName);
        constants.put("versionCode", mVersionCode);
        constants.put("deviceId", DeviceIdProvider.getDeviceId());
        constants.put("deviceType", android.os.Build.MODEL);
        constants.put("SCHEME", ReactInitializer.scheme);
        constants.putAll(GlobalEnv.getEnvironments());
        return constants;
    }

    /**
     * 删除文件
     */
    @ReactMethod
    public void deleteFile(final String fileUri, final Promise promise) {
        // The URI is turned into a filesystem path first; a path that doesn't exist counts as
        // success.
        String filePath = FileUriUtils.getPath(mContext, Uri.parse(fileUri));
        File file = new File(filePath);
        boolean success = true;
        if (file != null) {
            if (file.exists()) {
                // Directories are not deleted: success needs both isFile and a successful delete.
                success = file.isFile() && file.delete();
            }
        }
        if (success) {
            promise.resolve(true);
        } else {
            promise.reject("删除文件失败");
        }
    }

    @ReactMethod
    public void getVolume(Promise promise) {
        AudioManager am = (AudioManager) AppContextHolder.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is returned as a fraction of the music stream maximum, e.g. 7 of 15 gives about
        // 0.467.
        float f = 1.0f * current / max;
        promise.resolve(f);
    }

    @ReactMethod
    public void setVolume(double volume) {
        AudioManager am = (AudioManager) AppContextHolder.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Takes a fraction 0..1 and truncates to a step, e.g. 0.5 with a maximum of 15 sets step
        // 7; flag 0 shows no system volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * volume), 0);
    }

    /**
     * 获取屏幕方向
     */
    @ReactMethod
    public void getOrientation(Promise promise) {
        Activity activity = mReactApplicationContext.getCurrentActivity();
        if (activity != null) {
            // Resolves the requested orientation, an ActivityInfo SCREEN_ORIENTATION_* constant,
            // not the current physical rotation.
            promise.resolve(activity.getRequestedOrientation());
        } else {
            Logger.warn(TAG, "currentactivity is null");
            promise.reject("1", "app in background");
        }
    }

    @ReactMethod
    public void setOrientation(final int orientation, final Promise promise) {
        Activity activity = mReactApplicationContext.getCurrentActivity();
        if (activity != null) {
            // 该值直接拒绝，不记录日志
            if (orientation == -10000) {
                promise.reject("2", String.format("dont support orientation:%s", orientation));
                return;
            }
            // Only unspecified, portrait, reverse portrait, landscape and reverse landscape are
            // accepted; anything else is logged and rejected with code 2 before the Activity is
            // changed.
            switch (orientation) {
                case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    // Portrait-like orientations show the status bar, navigation bar and action
                    // bar again and drop the resume restorer.
                    ThreadUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showStatusBarNavbarActionBar();
                            promise.resolve(orientation);
                        }
                    });
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    // Landscape orientations switch the window to immersive full screen.
                    ThreadUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideStatusBarNavBarActionBar();
                            promise.resolve(orientation);
                        }
                    });
                    break;
                default:
                    Logger.warn(TAG, String.format("dont support orientation:%s", orientation));
                    promise.reject("2", String.format("dont support orientation:%s", orientation));
                    return;
            }
            // Runs on the calling thread for both accepted branches, so the orientation is
            // requested before the posted bar updates run and the promise resolves.
            activity.setRequestedOrientation(orientation);
        } else {
            Logger.warn(TAG, "currentactivity is null");
            promise.reject("1", "app in background");
        }
    }

    private void hideStatusBarNavBarActionBar() {
        Activity activity = mReactApplicationContext.getCurrentActivity();
        if (activity != null) {
            // Sticky immersive mode: status and navigation bars are hidden, content lays out
            // behind them, and a swipe brings them back only briefly.
            final int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // The restorer reapplies these same flags each time the host resumes, until a portrait
            // switch removes it.
            registerSystemUIRestorer(visibility);
        }
    }

    private void registerSystemUIRestorer(final int visibility) {
        // One instance is kept so showStatusBarNavbarActionBar can remove the same listener; it
        // captures the visibility from the first call, which is the same constant every time.
        if (restorer == null) {
            restorer = new LifecycleEventListener() {
                @Override
                public void onHostStart() {
                }

                @Override
                public void onHostStop() {
                }

                @Override
                public void onHostResume() {
                    Activity activity = getCurrentActivity();
                    activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
                }

                @Override
                public void onHostPause() {
                }

                @Override
                public void onHostDestroy() {
                }
            };
        }
        // Added on every landscape switch; the same instance is removed on the way back to
        // portrait.
        getReactApplicationContext().addLifecycleEventListener(restorer);
    }

    private void showStatusBarNavbarActionBar() {
        Activity activity = mReactApplicationContext.getCurrentActivity();
        if (activity != null) {
            // LAYOUT_FULLSCREEN alone keeps content laid out under the status bar while making
            // both bars visible again.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            // Stops the resume restorer so immersive mode isn't reapplied after leaving landscape.
            getReactApplicationContext().removeLifecycleEventListener(restorer);
        }
    }


    private void registerHeadSetStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // BECOMING_NOISY fires when audio output is about to leave the headphones; HEADSET_PLUG
        // reports wired plug and unplug through a state extra.
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headSetStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 该广播只会在耳机拔出时接收到
                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    WritableMap params = Arguments.createMap();
                    // Route 1 means audio left the headset, the same value sent for a wired unplug
                    // below.
                    params.putInt("route", 1);
                    EventSender.sendEvent(mReactApplicationContext
                            , mReactApplicationContext.getProjectID(), "systemRouteUpdate", params);
                    // 该广播只会在耳机插入和拔出时接收到
                } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    // State -1 means the extra was missing; then no route is put and the event
                    // carries an empty map.
                    int state = intent.getIntExtra("state", -1);
                    WritableMap params = Arguments.createMap();
                    if (state == 0) { // 拔出的是有线耳机
                        params.putInt("route", 1);
                    } else if (state == 1) { // 插入的是有线耳机
                        params.putInt("route", 2);
                    }
                    EventSender.sendEvent(mReactApplicationContext
                            , mReactApplicationContext.getProjectID(), "systemRouteUpdate", params);
                }
            }
        };
        AppContextHolder.getApplication().registerReceiver(headSetStateReceiver, intentFilter);
    }

    private void registerVolumeChangedReceiver() {
        // VOLUME_CHANGED_ACTION and its extras are not public SDK constants, so their names are
        // given as strings.
        IntentFilter intentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        volumeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 只处理音乐的变化
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                int streamValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                // Other streams, and broadcasts without a stream type (-1), send nothing.
                if (streamType == AudioManager.STREAM_MUSIC) {
                    AudioManager am = (AudioManager) AppContextHolder.getApplication().getSystemService(Context.AUDIO_SERVICE);
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                    WritableMap params = Arguments.createMap();
                    // The new step is reported as a fraction of the maximum, matching getVolume,
                    // e.g. 10 of 15 gives about 0.667.
                    params.putDouble("volume", 1.0f * streamValue / max);
                    EventSender.sendEvent(mReactApplicationContext
                            , mReactApplicationContext.getProjectID(), "systemVolumeUpdate", params);
                }
            }
        };
        AppContextHolder.getApplication().registerReceiver(volumeChangeReceiver, intentFilter);
    }

}
