package com.evsafen.sdk.update;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.annotation.Generated;
import com.evsafen.sdk.info.GidHelper;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.DeviceIdProvider;
import com.evsafen.sdk.utils.DeviceInfoUtil;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.sdk.utils.PartialInterceptor;
import com.obdetro.reswizard.core.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

/**
 * 判断新版本
 */
public class UpdateUtil {

    public static final String TAG = "UpdateUtil";

    private static final OkHttpClient httpClient = HttpClientHolder.getClient().newBuilder()
            .addInterceptor(new PartialInterceptor(AppContextHolder.getApplication()))
            .build();

    //检查中标志，多线程安全
    private static AtomicBoolean checking = new AtomicBoolean(false);

    static final String CHECK_URL = GlobalEnv.isProduct()
            ? "https://update.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s"
            : "http://update-test.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";
    static final String CHECK_URL_WITH_DEVICE = GlobalEnv.isProduct()
            ? "https://update.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s&udid=%s&deviceId=%s"
            : "http://update-test.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s&udid=%s&deviceId=%s";

    public static NewAppInfo newAppInfo;
    private WeakReference<Activity> activityRef;

    public static boolean hasPendingUpdate = false;
    public static boolean useDeviceIdUrl = false;

    public static void checkUpdate(final Activity activity, String pid, String vid) {
        Logger.info(TAG, "checkUpdate pid=" + pid + ",vid=" + vid);
        checkUpdate(activity, pid, vid, null);
    }

    public static void checkUpdate(final Activity activity, String pid, String vid, final UpdateResultCallback callback) {
        requestUpdateInfo(pid, vid, new UpdateCheckCallback() {
            @Override
            public void onCheckSuccess(NewAppInfo newAppInfo) {
                if (newAppInfo == null) {
                    Logger.info(TAG, "checkUpdate() success, newAppInfo null");
                    if (callback != null) {
                        callback.onResult(true);
                    }
                    return;
                }

                if (newAppInfo.updateByNative) {
                    Logger.info(TAG, ":updateByNative");
                    new UpdateUtil(activity, newAppInfo).showUpdateDialog();
                } else {//判断是否通过 js 检查更新的
                    Logger.info(TAG, ":js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check");
                    UpdateUtil.newAppInfo = newAppInfo;
                    hasPendingUpdate = true;
                }

                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onCheckFailed() {
                Logger.info(TAG, ":checkUpdate() failed");
                if (callback != null) {
                    callback.onResult(false);
                }

            }
        });
    }

    /**
     * 检查更新.
     *
     * @param pid      应用Id
     * @param vid      版本Id
     * @param callback 检查结果回调，成功时返回参数有值，失败时返回参数为null，没有新版本也返回为null
     */
    public static void checkUpdateSilent(String pid, String vid, final ResultCallback<String> callback) {
        if (checking.compareAndSet(false, true)) {
            try {
                requestUpdateInfo(pid, vid, new UpdateCheckCallback() {
                    @Override
                    public void onCheckSuccess(final NewAppInfo newAppInfo) {
                        if (newAppInfo == null) {
                            Logger.info(TAG, ":checkUpdate() success, newAppInfo null");
                            checking.set(false);
                            if (callback != null) {
                                callback.onResult(null);
                            }
                            return;
                        }

                        //先查看一下缓存目录有没有想要的downloadUrl的文件(可能是预先下载的),如果有就不需要再下载了
                        File cacheDir = AppContextHolder.getApplication().getExternalCacheDir();
                        if (cacheDir == null) {
                            Logger.info(TAG, "检测是否有预计下载的文件时获取cacheDir为空");
                            checking.set(false);
                            if (callback != null) {
                                callback.onResult(null);
                            }
                            return;
                        }
                        File[] files = cacheDir.listFiles();
                        if (files != null && files.length > 0) {
                            for (File file : files) {
                                if (Md5Utils.checkMd5(newAppInfo.checksum, file)) {
                                    checking.set(false);
                                    if (callback != null) {
                                        Logger.info(TAG, "检测有预计下载的文件" + file.getAbsolutePath());
                                        callback.onResult(file.getAbsolutePath());
                                    }
                                    return;
                                }
                            }
                        }

                        Logger.info(TAG, "检测cache目录没有预计下载的文件，进行下载...");

                        //没有找到预计下载的文件，开始下载，
                        //注意此次下载动作的Headers会带有 is-partical
                        Request request = new Request.Builder().url(newAppInfo.updateUrl)
                                .addHeader("is-partical", "")
                                .build();
                        httpClient.newCall(request)
                                .enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Logger.info(TAG, ":onFailure " + e.toString());
                                        checking.set(false);
                                        if (callback != null) {
                                            callback.onResult(null);
                                        }
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        if (!response.isSuccessful()) {
                                            if (callback != null) {
                                                callback.onResult(null);
                                            }
                                            Logger.info(TAG, ":onFailure code=" + response.code());
                                            checking.set(false);
                                            return;
                                        }

                                        ResponseBody body = response.body();
                                        BufferedSink sink = null;

                                        Application application = AppContextHolder.getApplication();
                                        if (application == null) {//未 init
                                            Logger.info(TAG, ":checkUpdateSilent application is null");
                                            checking.set(false);
                                            if (callback != null) {
                                                callback.onResult(null);
                                            }
                                            return;
                                        }

                                        try {
                                            File cacheDir = application.getExternalCacheDir();
                                            File apkFile = new File(cacheDir, GlobalEnv.getPid() + ".apk");
                                            sink = Okio.buffer(Okio.sink(apkFile));
                                            sink.writeAll(body.source());
                                            sink.flush();

                                            if (Md5Utils.checkMd5(newAppInfo.checksum, apkFile)) {//下载成功
                                                if (callback != null) {
                                                    callback.onResult(apkFile.getAbsolutePath());
                                                }
                                            } else {//md5校验不通过
                                                if (callback != null) {
                                                    callback.onResult(null);
                                                }
                                                Logger.info(TAG, ":checkMD5 failure!!!!");
                                            }

                                        } catch (IOException e) {
                                            Logger.info(TAG, ":onResponse error:" + e.toString());
                                            if (callback != null) {
                                                callback.onResult(null);
                                            }
                                        } finally {
                                            checking.set(false);
                                            if (body != null) {
                                                try {
                                                    body.close();
                                                } catch (Exception ignored) {
                                                }

                                            }
                                            if (sink != null) {
                                                sink.close();
                                            }
                                        }

                                    }
                                });
                    }

                    @Override
                    public void onCheckFailed() {
                        Logger.info(TAG, ":checkUpdate() failed");
                        checking.set(false);
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                });
            } catch (Exception e) {
                checking.set(false);
                Logger.info(TAG, ":Error when update app" + e.toString());
            }
        }
    }


    private static void requestUpdateInfo(String pid, String vid, final UpdateCheckCallback callback) {
        final ObjectMapper mapper = JsonMapperHolder.getMapper();
        String requestUrl = useDeviceIdUrl
                ? String.format(CHECK_URL_WITH_DEVICE, pid, vid, GidHelper.getInstance(AppContextHolder.getApplication()).getGid(), GlobalEnv.getEnvironment("UDID"), DeviceIdProvider.getDeviceId())
                : String.format(CHECK_URL, pid, vid, GidHelper.getInstance(AppContextHolder.getApplication()).getGid());
        Request request = new Request.Builder().url(requestUrl).build();
        httpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.info(TAG, "connect fail: " + e.getMessage());
                        if (callback != null) {
                            callback.onCheckFailed();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.info(TAG, ":connect fail: " + response.code());
                            if (callback != null) {
                                callback.onCheckFailed();
                            }
                            return;
                        }

                        ResponseBody body = response.body();
                        try {
                            String resp = body.string();
                            UpdateInfo info = mapper.readValue(resp, UpdateInfo.class);
                            if (!info.ret || info.status != 0) {
                                Logger.info(TAG, String.format("升级接口错误 错误码:%s msg:%s", info.status, info.msg == null ? "" : info.msg));
                                if (callback != null) {
                                    callback.onCheckFailed();
                                }
                                return;
                            }

                            if (callback != null) {
                                callback.onCheckSuccess(info.data);
                            }

                        } catch (Exception e) {
                            Logger.info(TAG, ":onResponse" + e.toString());
                            if (callback != null) {
                                callback.onCheckFailed();
                            }
                        } finally {
                            if (body != null) {
                                try {
                                    body.close();
                                } catch (Exception ignored) {
                                }

                            }
                        }

                    }
                });
    }

    private ProgressDialog progressDialog;


    @JsonIgnoreProperties(ignoreUnknown = true)
    @Generated
    public static class UpdateInfo {
        public boolean ret;
        public int status;
        public String msg;
        public NewAppInfo data;
        public String wtid;
    }

    public interface UpdateCheckCallback {
        void onCheckSuccess(NewAppInfo resp);

        void onCheckFailed();
    }

    public interface UpdateResultCallback {
        void onResult(boolean isHandled);
    }

    public UpdateUtil(Activity activity, NewAppInfo newAppInfo) {
        this.activityRef = new WeakReference<>(activity);
        UpdateUtil.newAppInfo = newAppInfo;
    }

    BaseDialog.Builder.LaterListener laterListener = new BaseDialog.Builder.LaterListener() {
        @Override
        public void onClick() {
            if (newAppInfo.forceUpdate && activityRef != null) {
                DeviceInfoUtil.exitApp(activityRef.get());
            }
        }
    };

    BaseDialog.Builder.DownloadListener downloadListener = new BaseDialog.Builder.DownloadListener() {
        @Override
        public void onClick() {
            downloadApk(newAppInfo.updateUrl);
        }
    };

    DownloadProgressListener downloadProgressListener = new DownloadProgressListener() {
        @Override
        public void onStart(String... params) {
        }

        @Override
        public void onProgress(Integer... params) {
            progressDialog.setProgress((int) (params[0] / (float) params[1] * 100));
        }

        @Override
        public void onFinished(String path, int state) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (state == DownloadTask.STATUS_FAILED) {
                Toast.makeText(activity, "下载安装包失败", Toast.LENGTH_SHORT).show();
                if (newAppInfo.forceUpdate) {
                    activity.finish();
                }
            } else if (state == DownloadTask.STATUS_SUCCESS) {
                File apkFile = new File(path);
                if (Md5Utils.checkMd5(newAppInfo.checksum, apkFile)) {
                    Logger.info(TAG, ":download start install");
                    Logger.debug("download", "start install");
                    installApk(activity, apkFile);
                    activity.finish();
                } else {//md5校验不通过
                    Logger.info(TAG, ":checkMD5 failure!!!!");
                    Toast.makeText(activity, "下载安装包失败", Toast.LENGTH_SHORT).show();
                    if (newAppInfo.forceUpdate) {
                        activity.finish();
                    }
                }
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    void showUpdateDialog() {
        if (null == activityRef) {
            return;
        }
        final Activity activity = activityRef.get();
        Handler uiHandler = new Handler(activity.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final MessageDialog.Builder builder = new MessageDialog.Builder(activity).setMessage(newAppInfo.updateMessage)
                        .setNegativeButton("我知道了", laterListener)
                        .setPositiveButton("立即下载", downloadListener);
                if (!newAppInfo.forceUpdate) {
                    builder.setTitle("版本更新");
                } else {
                    builder.setTitle("当前版本不再受支持,需要更新");
                }
                MessageDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public void downloadApk(String url) {
        if (TextUtils.isEmpty(url) || null == activityRef) {
            return;
        }
        showProgressDialog();
        String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
        UpdateDownloader.getInstance(activityRef.get()).download(url, filename, downloadProgressListener);

    }

    void showProgressDialog() {
        try{
        if (null != activityRef) {
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("下载进度");
            progressDialog.incrementProgressBy(-progressDialog.getProgress());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        }catch(Exception e){
            //弹dialog异常时忽略
        }
    }


    static void installApk(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(i);
        } else {
            Uri uri = Uri.fromFile(file);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    private static int getVersionCode(Context context) {
        int code = 1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return code;
    }
}
