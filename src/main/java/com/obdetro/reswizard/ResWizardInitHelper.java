/*
 * Sets up the resource update module once at application start. It first collects every bundled
 * asset whose name ends in .qp as a preload id, then fills the builder with keys and host values
 * from GlobalEnv and GidHelper, the auto-update flag and the check channel. The builder is
 * complete before ResWizard.getInstance().init receives it. After that, it registers the update
 * event codes with the bus in product builds and installs an HTTP interceptor, so OkHttp traffic
 * can be answered by ResWizard.
 */
package com.obdetro.reswizard;

import android.app.Application;
import android.content.res.AssetManager;

import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.interceptor.ResWizardInterceptor;
import com.obdetro.reswizard.update.QpUpdateEvents;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.info.GidHelper;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.annotation.ConfigEntry;
import com.evsafen.standardwormpex.application.ApplicationInit;

import java.io.IOException;

import okhttp3.OkHttpClient;

public class ResWizardInitHelper {
    /**
     * Read only by init, which passes its negation to setAutoUpdate, so the declared default of
     * true yields autoUpdate false.
     */
    @ConfigEntry(key = "RESOURCE_WIZARD_UPDATE", value = "true")
    public static boolean resourceWizardUpdate;


    @ApplicationInit
    public static void init(Application app) {

        // 设置全局的QP热更新配置项
        ResWizard.Builder resWizardBuilder = new ResWizard.Builder();

        AssetManager assetManager = app.getAssets();

        try {
            // list("") returns the top-level asset names, and each preload id is the full file
            // name with its extension, so an asset named a.qp is added as the id a.qp. If listing
            // throws an IOException, the builder simply has no preload ids and setup carries on.
            String[] list = assetManager.list("");
            if (list != null) {
                for (String s : list) {
                    if (s.endsWith(".qp")) {
                        resWizardBuilder.addPreloadId(s);
                        Logger.info("ResWizard", "Add asset resource " + s);
                    }
                }
            }
        } catch (IOException e) {
            // 忽略
        }

        resWizardBuilder.setAppKey(GlobalEnv.getPid());
        resWizardBuilder.setAppSecret(GlobalEnv.getVid());
        resWizardBuilder.setServerHost(GidHelper.getInstance(app.getApplicationContext()).getGid());
        // RESOURCE_WIZARD_UPDATE 为 true 时关闭自动更新
        resWizardBuilder.setAutoUpdate(!resourceWizardUpdate);
        // 版本检查接口地址
        resWizardBuilder.setChannel("https://ms.vendor.example/app/version/check");

        Logger.info("OnApplicationCreate", String.format("ResWizardInitHelper: RESOURCE_WIZARD_UPDATE=%s", resourceWizardUpdate));

        //初始化QP热更新模块
        ResWizard.getInstance().init(app, resWizardBuilder);

        // The ten QpUpdateEvents codes are registered with the bus only when GlobalEnv.isProduct()
        // returns true; in other builds this step is skipped and the rest of init still runs.
        if (GlobalEnv.isProduct()) {
            RxBus.getInstance().register(
                    QpUpdateEvents.EVENT_QP_INFO_REQUEST,
                    QpUpdateEvents.EVENT_UPDATE_PROGRESS,
                    QpUpdateEvents.EVENT_REQUEST_OFFLINE_FAILED,
                    QpUpdateEvents.EVENT_WAIT_DOWNLOAD_DURATION,
                    QpUpdateEvents.EVENT_NO_UPDATABLE_QP,
                    QpUpdateEvents.EVENT_DOWNLOAD_FAILED,
                    QpUpdateEvents.EVENT_REPLACE_SUCCESS,
                    QpUpdateEvents.EVENT_FORCE_UPDATE_START,
                    QpUpdateEvents.EVENT_FORCE_UPDATE_END,
                    QpUpdateEvents.EVENT_REQUEST_UPDATE);
        }

        // The customizer adds one ResWizardInterceptor to the builder it is handed and returns the
        // client built from it. Requests sent with that client are therefore first offered to the
        // ResWizard instance that init configured just above.
        HttpClientHolder.addCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder newBuilder) {
                return newBuilder.addInterceptor(new ResWizardInterceptor()).build();
            }
        });
    }
}
