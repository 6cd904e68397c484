/*
 * Loads React Native JavaScript in two stages onto one bridge: loadScript loads the platform
 * bundle when React asks, then loadBizBundle loads the business bundle on the JS queue thread. The
 * environment picks the source: production reads local ResWizard resources first and falls back to
 * the network, while development can fetch from a dev server or run in a Chrome debugger through a
 * websocket proxy. In production the constructor already fetches the business script in the
 * background, and loadBizBundle waits for it. loadScript must run first because it stores the
 * bridge, and setCatalystInstance must come before loadBizBundle or that call returns without
 * loading.
 */
package com.obdetro.react.init;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JavaJSExecutor;
import com.facebook.react.bridge.ProxyJavaScriptExecutor;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.WebsocketJavaScriptExecutor;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.react.devsupport.HybridIdDetail;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.info.MonitorUtils;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.InitMonitor;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;
import okio.Okio;

public class ReactBundleLoader extends JSBundleLoader {

  public static final String BIZ_BUNDLE_URL_FORMAT =
      "https://bundles.example/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s";

  private static final String BETA_BIZ_URL_FORMAT =
      "http://bundles-test.example/rnx_bundle/packages/%s_android_beta_%s/index.bundle";
  public static final String PLATFORM_BUNDLE_URL = GlobalEnv.isProduct() ? "https://platform" +
      ".example/rnx_bundle/platform_android/platform.js"
      : "http://bundles-test.example/rnx_bundle/platform_android/platform.js";
  private static final String PLATFORM_MIN_BUNDLE_URL = "http://static-test" +
      ".example/rnx_bundle/platform/platform.android.min.bundle.js";
  public static final String DEBUG_BUNDLE_URL_FORMAT = "http://%s:%s/bundle/platform.android.%s" +
      ".bundle.js";

  /**
   * Placeholders in order: host, port, bundleType ("platform" or "biz"), dev flag, minify flag;
   * the callers always pass minify as the opposite of dev.
   */
  private static final String DEBUG_PLATFORM_URL_FORMAT =
      "http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s";

  private static final String DEVTOOLS_URL_FORMAT = "http://%s:%s/launch-js-devtools";
  private static final String DEBUGGER_PROXY_URL_FORMAT = "ws://%s:%s/debugger-proxy?role=client";
  private static final String ASSETS_BUNDLE_URL = "assets://index.bundle";
  public static final String TAG = "JSBundleLoader";
  /**
   * Static and created lazily, so every loader instance shares these clients.
   */
  private static OkHttpClient baseClient;
  private static OkHttpClient jsFetchClient;
  private static OkHttpClient devtoolsClient;
  /**
   * Stored by loadScript for loadBizBundle, and cleared once the business bundle has loaded.
   */
  private ReactBridge bridge;
  private ReactIniter initer;
  /**
   * Exists only in production builds; completed once by the background fetch with either the
   * script or its RuntimeException.
   */
  private SimpleSettableFuture<String> prefetchedBizScript;
  private WeakReference<CatalystInstance> catalystInstanceRef;
  private String platformSourceUrl = "";
  private String bizSourceUrl = "";
  private WeakReference<Context> contextRef;

  public ReactBundleLoader(Context context, ReactIniter initer) {
    this.contextRef = new WeakReference<>(context);
    this.initer = initer;
    // Starts the business download while the platform bundle is still loading, so that
    // loadBizBundle only has to wait for whatever remains.
    if (GlobalEnv.isProduct()) {
      prefetchedBizScript = new SimpleSettableFuture<>();
      ThreadUtils.getBackgroundHandler().post(new Runnable() {
        @Override
        public void run() {
          String bizUrl = String.format(BIZ_BUNDLE_URL_FORMAT,
              ReactBundleLoader.this.initer.projectID, GlobalEnv.getPid(), GlobalEnv.getVid());
          try {
            ReactBundleLoader.this.prefetchedBizScript.set(fetchBundle(bizUrl));
          } catch (RuntimeException e) {
            // The JS thread waiting for the script gets the failure, and the load fails there.
            ReactBundleLoader.this.prefetchedBizScript.setException(e);
          }
        }
      });
    }
  }

  @Override
  public void loadScript(ReactBridge bridge) {
    InitMonitor.getInstance().startStep(InitMonitor.Step.LOAD_PLAT);
    this.bridge = bridge;
    JSBundleLoader loader;
    String platformSourceUrl;

    // The debug path applies only outside production, in the DEV module, with Chrome debugging or
    // frame debugging turned on; every other case reads the platform bundle locally.
    HybridIdDetail debugInfo = initer.debugDetail;
    //非生产环境才支持运行时调试
    if (!GlobalEnv.isProduct() && debugInfo != null && debugInfo.curModule == InitEnvironment.DEV
        && (debugInfo.debugInChrome || debugInfo.debugFrame)) {
      if (debugInfo.debugInChrome) {
        // With debugMode true the URL carries dev=true&minify=false; with false it carries
        // dev=false&minify=true.
        platformSourceUrl = String.format(DEBUG_PLATFORM_URL_FORMAT, getHost(debugInfo),
            debugInfo.port, "platform", debugInfo.debugMode, !debugInfo.debugMode);
        // The same URL with "localhost" as host goes in as the first argument, and the URL with
        // the configured host goes in as the second.
        String realSource = String.format(DEBUG_PLATFORM_URL_FORMAT, "localhost", debugInfo.port,
            "platform", debugInfo.debugMode, debugInfo.debugMode ? false : true);
        loader = JSBundleLoader.createRemoteDebuggerBundleLoader(realSource, platformSourceUrl);
      } else {
        if (debugInfo.debugFrame) {
          platformSourceUrl = String
              .format(DEBUG_PLATFORM_URL_FORMAT, getHost(debugInfo), debugInfo.port, "platform",
                  debugInfo.debugMode, debugInfo.debugMode ? false : true);
        } else {
          // This branch is only reachable when debugFrame is set, so the DEBUG_BUNDLE_URL_FORMAT
          // else-branch never runs here.
          platformSourceUrl =
              String.format(DEBUG_BUNDLE_URL_FORMAT, getHost(debugInfo), debugInfo.port,
                  debugInfo.debugMode ?
                      "dev" : "min");
        }
        // Blocking download on the calling thread; a failed request throws a RuntimeException out
        // of loadScript.
        String script = fetchRemoteBundle(platformSourceUrl);
        loader = JSBundleLoader.createBundleFromString(script, platformSourceUrl);
      }
    } else {
      //从RawBundle或者Assets中加载
      String bundleUrl = PLATFORM_BUNDLE_URL;
      // A null stream means no local copy, and then the script comes from the APK assets instead
      // of the network.
      InputStream inputStream = ResWizard.getInstance().openResource(bundleUrl);
      if (inputStream != null) {
        platformSourceUrl = bundleUrl;
        BufferedSource script = Okio.buffer(Okio.source(inputStream));
        try {
          String scriptStr = script.readString(Charset.forName("UTF-8"));
          loader = JSBundleLoader.createBundleFromString(scriptStr, platformSourceUrl);
        } catch (IOException e) {
          // A read failure stops the platform load instead of falling back to assets.
          throw new IllegalArgumentException("[PLATFORM] Error while reading from reswizard", e);
        }
      } else {
        platformSourceUrl = ASSETS_BUNDLE_URL;
        loader = JSBundleLoader.createFileLoader(contextRef.get(), platformSourceUrl);
      }
    }

    this.platformSourceUrl = platformSourceUrl;
    Logger.error(TAG, "[Platform] " + platformSourceUrl);
    // The event is posted before loader.loadScript runs, so listeners hear of it before the
    // platform script has been evaluated.
    RxBus.getInstance()
        .post(new BusEvent(StartupLogMessages.MSG_NATIVE_LOADED, null));
    loader.loadScript(bridge);
    InitMonitor.getInstance().endStep(InitMonitor.Step.LOAD_PLAT);
  }

  public void loadBizBundle() {
    InitMonitor.getInstance().startStep(InitMonitor.Step.LOAD_BIZ);
    // With no live CatalystInstance the method returns here, so setCatalystInstance must come
    // first; once a load has finished, this field is null until it is set again.
    if (catalystInstanceRef == null || catalystInstanceRef.get() == null) {
      return;
    }
    // The business script is loaded on the JS queue thread, which means the blocking fetches and
    // the wait on the prefetch below stay off the caller's thread.
    catalystInstanceRef.get().getReactQueueConfiguration().getJSQueueThread()
        .runOnQueue(new Runnable() {
          @Override
          public void run() {
            JSBundleLoader bizBundleLoader;
            HybridIdDetail debugInfo = initer.debugDetail;
            String pid = GlobalEnv.getPid();
            String vid = GlobalEnv.getVid();
            String bizSourceUrl;
            String bizScript;
            //release模式,优先从rawBundle中获取,取不到再请求线上
            if (GlobalEnv.isProduct() || (debugInfo != null && debugInfo
                .curModule == InitEnvironment.RELEASE)) {
              // The release path is used in production and for the RELEASE debug module;
              // prefetchedBizScript exists only in production, so RELEASE outside production calls
              // fetchBundle synchronously here.
              bizSourceUrl = String.format(BIZ_BUNDLE_URL_FORMAT, initer.projectID, pid, vid);
              if (prefetchedBizScript != null) {
                InitMonitor.getInstance().startStep(InitMonitor.Step.STRINGFY_GET);
                // Blocks the JS thread until the background fetch has finished, and rethrows the
                // exception it stored if that fetch failed.
                bizScript = prefetchedBizScript.getOrThrow();
                InitMonitor.getInstance().endStep(InitMonitor.Step.STRINGFY_GET);
              } else {
                bizScript = fetchBundle(bizSourceUrl);
              }
              bizBundleLoader = JSBundleLoader.createBundleFromString(bizScript, bizSourceUrl);
            } else if (!GlobalEnv.isProduct() && debugInfo != null && debugInfo
                .curModule == InitEnvironment.BETA) {
              // Beta bundles are always fetched from the network, with the URL built from the
              // project id and the beta branch name.
              bizSourceUrl = String
                  .format(BETA_BIZ_URL_FORMAT, initer.projectID, debugInfo.betaBranch);
              bizBundleLoader = JSBundleLoader
                  .createBundleFromString(fetchRemoteBundle(bizSourceUrl), bizSourceUrl);
            } else {
              // Only the DEV module reaches this branch, where the debug details are required.
              Assertions.assertNotNull(debugInfo);
              String host = getHost(debugInfo);
              bizSourceUrl = String.format(DEBUG_PLATFORM_URL_FORMAT, host, debugInfo.port, "biz",
                  debugInfo.debugMode, !debugInfo.debugMode);
              if (debugInfo.debugInChrome) {
                String proxyServerAddress = String.format(DEBUG_PLATFORM_URL_FORMAT, "localhost",
                    debugInfo.port, "biz", debugInfo.debugMode,
                    debugInfo.debugMode ? false : true);
                bizBundleLoader = JSBundleLoader
                    .createRemoteDebuggerBundleLoader(proxyServerAddress, bizSourceUrl);
              } else {
                if (debugInfo.debugMode) {
                  bizBundleLoader = JSBundleLoader
                      .createBundleFromString(fetchRemoteBundle(bizSourceUrl), bizSourceUrl);
                } else {
                  bizBundleLoader = JSBundleLoader
                      .createBundleFromString(fetchRemoteBundle(bizSourceUrl), bizSourceUrl);
                }
              }
            }
            bizBundleLoader.loadScript(bridge);
            Logger.error(TAG, "[Biz] " + bizSourceUrl);
            ReactBundleLoader.this.bizSourceUrl = bizSourceUrl;
            // Drops the references after the load, so that the loader holds neither the bridge nor
            // the instance afterwards.
            bridge = null;
            catalystInstanceRef = null;
            RxBus.getInstance()
                .post(new BusEvent(StartupLogMessages.MSG_BUSINESS_BUNDLE_LOADED, initer));
            InitMonitor.getInstance().endStep(InitMonitor.Step.LOAD_BIZ);
          }
        });
  }

  public String getBizSourceUrl() {
    return bizSourceUrl;
  }

  /**
   * Held weakly, so that this loader does not keep the instance alive.
   */
  public void setCatalystInstance(CatalystInstance catalystInstance) {
    this.catalystInstanceRef = new WeakReference<>(catalystInstance);
  }

  /**
   * Reports the platform bundle URL only, which is empty until loadScript has run; the business
   * URL comes from getBizSourceUrl.
   */
  @Override
  public String getSourceUrl() {
    return platformSourceUrl;
  }

  //优先从本地资源加载,取不到再请求线上
  private String fetchBundle(String bundleUrl) {
    // Both null and an empty string count as missing, which reports a monitor event and then goes
    // to the network.
    String bundle = readLocalBundle(bundleUrl);
    if (TextUtils.isEmpty(bundle)) {
      String msg = String
          .format("business script with url:%s was config in reswizard,but request " +
              "online!!!", bundleUrl);
      MonitorUtils.report("localpackage", "localpackage_source_requestonline", msg);
      bundle = fetchRemoteBundle(bundleUrl);
    }
    return bundle;
  }

  /**
   * Returns null when ResWizard has no resource for the URL or when reading it fails; a read
   * failure is also logged.
   */
  private String readLocalBundle(String bundleUrl) {
    InputStream inputStream = ResWizard.getInstance().openResource(bundleUrl);
    if (inputStream != null) {
      try {
        BufferedSource source = Okio.buffer(Okio.source(inputStream));
        return source.readUtf8();
      } catch (IOException e) {
        e.printStackTrace();
        UELogger
            .getInstance(AppContextHolder.getContext()).logKeyValue("JSBundleLoader",
            "read business script error:" + e.getMessage());
      }
    }
    return null;
  }

  private String fetchRemoteBundle(String url) {
    //动态加载的bundle
    Request.Builder builder = new Request.Builder().url(url);
    Request request = builder.build();
    try {
      Response response;
      // Built once from the shared client, with a 60 second read timeout, a 5 second connect
      // timeout and redirects followed, because bundles are large.
      if (jsFetchClient == null) {
        jsFetchClient = HttpClientHolder.getClient().newBuilder()
            .readTimeout(60 * 1000, TimeUnit.MILLISECONDS).connectTimeout(5 * 1000, TimeUnit
                .MILLISECONDS).followRedirects(true).followSslRedirects(true).build();
      }
      response = jsFetchClient.newCall(request).execute();
      if (response != null && response.isSuccessful()) {
        InitMonitor.getInstance().startStep(InitMonitor.Step.STRINGFY);
        String string = response.body().string();
        InitMonitor.getInstance().endStep(InitMonitor.Step.STRINGFY);
        return string;
      }
      // Any response that is not successful becomes a RuntimeException carrying the status code.
      throw new RuntimeException("response code = " + response.code());
    } catch (IOException e) {
      // I/O failures are wrapped in an unchecked exception, which the prefetch in the constructor
      // catches and stores in the future.
      throw new RuntimeException("JS加载错误，请检查网络是否可用", e);
    }
  }

  /**
   * Create a JSDebugger executor.
   */
  public ProxyJavaScriptExecutor.Factory createDebugExecutorFactory() {
    // The debug details must be present, because they supply the host and port for the devtools
    // request and the proxy socket.
    final HybridIdDetail detail = initer.debugDetail;
    Assertions.assertNotNull(detail);
    launchDevtools();
    JavaJSExecutor.Factory factory = new JavaJSExecutor.Factory() {
      @Override
      public JavaJSExecutor create() throws Exception {
        WebsocketJavaScriptExecutor executor = new WebsocketJavaScriptExecutor();
        SimpleSettableFuture<Boolean> future = new SimpleSettableFuture<>();
        // Locale.US keeps the port digits in ASCII whatever the device locale is.
        String url = String.format(Locale.US, DEBUGGER_PROXY_URL_FORMAT, detail.host, detail.port);
        executor.connect(url, createConnectCallback(future));
        try {
          // Waits up to 90 seconds for the connect callback; on failure the IOException from
          // onFailure comes back through the ExecutionException branch and is rethrown as is.
          future.get(90, TimeUnit.SECONDS);
          return executor;
        } catch (ExecutionException e) {
          //noinspection ConstantConditions
          throw (Exception) e.getCause();
        } catch (InterruptedException | TimeoutException e) {
          throw new RuntimeException(e);
        }
      }
    };

    return new ProxyJavaScriptExecutor.Factory(factory);
  }

  private WebsocketJavaScriptExecutor.JSExecutorConnectCallback createConnectCallback
      (final SimpleSettableFuture<Boolean> future) {
    // Connects the websocket result to the future that create() waits on: success completes it
    // with true, and failure completes it exceptionally.
    return new WebsocketJavaScriptExecutor.JSExecutorConnectCallback() {

      @Override
      public void onSuccess() {
        Logger.info(TAG, "Websocket callback success");
        future.set(true);
      }

      @Override
      public void onFailure(Throwable cause) {
        Logger.error(TAG, "Websocket callback failure: " + cause.getMessage());
        future.setException(new IOException("Unable to connect with remote debugger", cause));
      }
    };
  }

  /**
   * Sends an asynchronous request asking the dev server to open the JS devtools and ignores
   * whatever comes back.
   */
  public void launchDevtools() {
    final String url = String.format(DEVTOOLS_URL_FORMAT, initer.debugDetail.host, initer
        .debugDetail.port);
    Request request = new Request.Builder().url(url).build();
    if (devtoolsClient == null) {
      // A read and write timeout of 0 means no timeout in OkHttp; only the connect attempt is
      // limited to 5 seconds.
      devtoolsClient = HttpClientHolder.getClient().newBuilder()
          .connectTimeout(5000, TimeUnit.MILLISECONDS)
          .readTimeout(0, TimeUnit.MILLISECONDS)
          .writeTimeout(0, TimeUnit.MILLISECONDS)
          .build();
    }
    devtoolsClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {

      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {

      }
    });
  }

  /**
   * A null detail gives an empty host, so any URL built from it has an empty host part.
   */
  private String getHost(@Nullable HybridIdDetail detail) {
    return detail != null ? detail.host : "";
  }
}
