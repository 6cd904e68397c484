/*
 * Builds a ReactRootViewWithSplash for each initializer when the startup bus asks for one, and
 * keeps it under the initializer's uuid until a cleanup event removes it. Creation runs on the
 * main thread: it wraps a ReactRootView, sets an optional splash image, measures the view to the
 * screen bounds through reflection, and starts the React application with the initializer's launch
 * options. The view becomes visible to getRootView, and MSG_ROOT_VIEW_READY is posted, only once
 * React reports the root view initialized.
 */
package com.obdetro.react.init;

import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.facebook.react.R;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.ReactRootViewWithSplash;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.react.modules.internal.SplashModule;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.utils.ActivityStack;
import com.evsafen.sdk.utils.InitMonitor;
import com.evsafen.sdk.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class RootViewManager {

  private static final RootViewManager INSTANCE = new RootViewManager();
  /**
   * Looked up once through reflection and made accessible, so that the protected View.onMeasure
   * can be called on a view that is not attached.
   */
  private static Method measureMethod;
  private final Map<String, ReactRootViewWithSplash> rootViews = new HashMap<>();
  private Application application;

  static {
    try {
      measureMethod = View.class.getDeclaredMethod("onMeasure", Integer.TYPE, Integer.TYPE);
    } catch (NoSuchMethodException e) {
      Logger.error("RNXRootViewManager", e.getMessage(), e);
    }
    measureMethod.setAccessible(true);
  }

  public static RootViewManager getInstance() {
    return INSTANCE;
  }

  /**
   * Must be called before any MSG_CREATE_ROOT_VIEW event, because createRootView needs the stored
   * Application as its context.
   */
  public void init(Application application) {
    this.application = application;
    //listen to startup events
    RxBus.getInstance().observeEvents().filter(new Predicate() {
      //filter the event
      @Override
      public boolean test(@NonNull Object o) throws Exception {
        BusEvent event = (BusEvent) o;
        return event.code == StartupLogMessages.MSG_CREATE_ROOT_VIEW;
      }
    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
      @Override
      public void accept(Object o) throws Exception {
        BusEvent event = (BusEvent) o;
        // The event value is expected to be a ReactIniter; any other type makes this cast throw.
        createRootView((ReactIniter) event.value);
      }
    });
    //listen to clear floor
    RxBus.getInstance().observeEvents().filter(new Predicate() {
      @Override
      public boolean test(@NonNull Object o) throws Exception {
        BusEvent event = (BusEvent) o;
        return event.code == StartupLogMessages.MSG_CLEANUP_RESOURCES;
      }
    }).subscribe(new Consumer<Object>() {
      @Override
      public void accept(Object o) throws Exception {
        BusEvent event = (BusEvent) o;
        // This subscriber has no observeOn, so the removal runs on the thread that posted the
        // cleanup event.
        rootViews.remove(((ReactIniter) event.value).uuid);
      }
    });
  }

  private void createRootView(final ReactIniter initer) {
    InitMonitor.getInstance().startStep(InitMonitor.Step.ROOT_VIEW);
    final ReactRootViewWithSplash splashRootView = new ReactRootViewWithSplash(new
        ContextThemeWrapper
        (application, R.style
            .Theme_ReactNative_AppCompat_Light));
    ReactRootView reactRootView = new ReactRootView(
        new ContextThemeWrapper(application, R.style.Theme_ReactNative_AppCompat_Light));
    splashRootView.setReactRootView(reactRootView);
    // A launchImageId of 0 or less means no splash image; otherwise the project's current React
    // context must already exist, because the splash view is handed to its SplashModule.
    if (initer.launchImageId > 0) {
      splashRootView.setSplashImage(initer.launchImageId);
      SplashModule splashModule = ReactInitManager.getInstance()
          .getReactInstanceManager(initer.projectID).getCurrentReactContext()
          .getNativeModule(SplashModule.class);
      splashModule.setSplashView(splashRootView.getSplashImage());
    }
    DisplayMetrics metrics = DisplayMetricsHolder.getScreenDisplayMetrics();
    // AT_MOST specs let the view size itself up to the full screen, for example up to 1080 by 1920
    // pixels on such a display.
    int widthSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST);
    try {
      // A failed reflective measure is ignored, and the application starts anyway.
      measureMethod.invoke(splashRootView, widthSpec, heightSpec);
    } catch (InvocationTargetException | IllegalAccessException ignored) {
    }
    ReactInstanceManager instanceManager = ReactInitManager.getInstance()
        .getHost(initer.projectID).getReactInstanceManager();
    Bundle bundle = Arguments.toBundle(initer.launchOptions);
    // Adds the current vcTag to the launch options as a string, so the JS side receives it with
    // the initial props.
    bundle.putString("vcTag", "" + ActivityStack.getVcTag());
    reactRootView.startReactApplication(instanceManager, initer.moduleName,
        bundle);
    // The view is stored only inside this callback, so getRootView returns null until React has
    // initialized it.
    reactRootView.registerOnRootViewInitialized(new ReactRootView.OnRootViewInitializedListener() {
      @Override
      public void rootViewInitialized() {
        rootViews.put(initer.uuid, splashRootView);
        RxBus.getInstance()
            .post(new BusEvent(StartupLogMessages.MSG_ROOT_VIEW_READY, initer));
        InitMonitor.getInstance().endStep(InitMonitor.Step.ROOT_VIEW);
      }
    });
  }

  /**
   * Looks the view up by the initializer's uuid, which gives null before initialization or after
   * cleanup.
   */
  public synchronized ReactRootViewWithSplash getRootView(ReactIniter initer) {
    return rootViews.get(initer.uuid);
  }
}
