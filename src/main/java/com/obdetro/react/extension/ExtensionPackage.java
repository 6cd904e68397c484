/*
 * Gives React Native the app's own native modules, each built with the React context passed in,
 * along with a single view manager that is built without it. New lists and new instances are made
 * on every call, so each React context gets its own set of modules. Adding or removing a module or
 * view manager only means editing the matching list here.
 */
package com.obdetro.react.extension;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.modules.broadcast.BroadcastModule;
import com.obdetro.react.modules.debugtool.DebugToolModule;
import com.obdetro.react.modules.file.FileModule;
import com.obdetro.react.modules.font.IconFontModule;
import com.obdetro.react.modules.imageuploader.ImageUploaderModule;
import com.obdetro.react.modules.inputdevice.InputDeviceModule;
import com.obdetro.react.modules.internal.SplashModule;
import com.obdetro.react.modules.media.MediaPlayerModule;
import com.obdetro.react.modules.newupdater.NewUpdater;
import com.obdetro.react.modules.notification.NotificationModule;
import com.obdetro.react.modules.openmap.OpenMap;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;
import com.obdetro.react.modules.permissions.PermissionsModule;
import com.obdetro.react.modules.roughlocation.GPSInfoLocationModule;
import com.obdetro.react.modules.storage.SettingsModule;
import com.obdetro.react.modules.sysutils.SysUtilsModule;
import com.obdetro.react.modules.uelog.UELogModule;
import com.obdetro.react.modules.vcmanager.VCManager;
import com.obdetro.react.views.hywebview.HyWebViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own native modules for JavaScript.
 */
public class ExtensionPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A module that is not added to this list is not handed to React Native through this
        // package.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SplashModule(reactContext));
        modules.add(new DebugToolModule(reactContext));
        modules.add(new BroadcastModule(reactContext));
        modules.add(new FileModule(reactContext));
        modules.add(new IconFontModule(reactContext));
        modules.add(new ImageUploaderModule(reactContext));
        modules.add(new InputDeviceModule(reactContext));
        modules.add(new MediaPlayerModule(reactContext));
        modules.add(new NewUpdater(reactContext));
        modules.add(new NotificationModule(reactContext));
        modules.add(new OpenMap(reactContext));
        modules.add(new PackageUpdateModule(reactContext));
        modules.add(new PermissionsModule(reactContext));
        modules.add(new GPSInfoLocationModule(reactContext));
        modules.add(new SettingsModule(reactContext));
        modules.add(new SysUtilsModule(reactContext));
        modules.add(new UELogModule(reactContext));
        modules.add(new VCManager(reactContext));
        // Returns a modifiable ArrayList, unlike the one-element lists of the other packages.
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> managers = new ArrayList<>();
        // Unlike the modules above, this manager's constructor takes no React context.
        managers.add(new HyWebViewManager());
        return managers;
    }
}
