/*
 * Startup hook marked @ApplicationInit. It starts device-info reporting, adds the gid to each JSON
 * entry that UELogger decorates, and registers an OkHttp interceptor that adds a ws_gid header to
 * each request sent through the customized client.
 */
package com.evsafen.sdk.info;

import android.app.Application;
import android.content.Context;

import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.utils.HeaderValueEncoder;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.application.ApplicationInit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInitializer {

    @ApplicationInit
    public static void init(Application application) {
        final Context context = application.getApplicationContext();

        // Starts the gid upload loop; the helper ignores any later start calls.
        DeviceInfoHelper.getInstance(context).start();

        // 装饰公共参数
        UELogger.addJsonDecorator(new UELogger.JsonDecorator() {
            @Override
            public void decorate(JSONObject json) {
                try {
                    // When nothing is cached yet, getGid reads the gid file and the store on the
                    // thread that builds the log entry.
                    json.put("gid", GidHelper.getInstance(context).getGid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 自定义okhttpClient
        HttpClientHolder.addCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        request = request.newBuilder()
                                .addHeader("ws_gid", HeaderValueEncoder.encode(GidHelper.getCachedGid()))
                                .build();
                        return chain.proceed(request);
                    }
                }).build();
            }
        });
    }
}
