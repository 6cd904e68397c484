package com.obdetro.react.extension;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.modules.internal.SplashModule;
import com.obdetro.react.modules.openmap.OpenMap;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;
import com.obdetro.react.modules.permissions.PermissionsModule;
import com.obdetro.react.modules.roughlocation.GPSInfoLocationModule;
import com.obdetro.react.modules.storage.SettingsModule;
import com.obdetro.react.modules.sysutils.SysUtilsModule;
import com.obdetro.react.modules.uelog.UELogModule;
import com.obdetro.react.modules.vcmanager.VCManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules for JavaScript.
 */
public class ExtensionPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SplashModule(reactContext));
        modules.add(new OpenMap(reactContext));
        modules.add(new PackageUpdateModule(reactContext));
        modules.add(new PermissionsModule(reactContext));
        modules.add(new GPSInfoLocationModule(reactContext));
        modules.add(new SettingsModule(reactContext));
        modules.add(new SysUtilsModule(reactContext));
        modules.add(new UELogModule(reactContext));
        modules.add(new VCManager(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
