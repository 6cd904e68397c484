// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.shell;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.location.LocationManager;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's own package. Of the fork's modules that live in the project it creates the location
 * module; none of the others the project provides itself (e.g. PermissionsAndroid comes from the
 * project's PermissionsModule).
 */
public class MainReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Fresco (MarkerAnnotation's image loader) runs without its native code on this host.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(reactContext, ImagePipelineConfig.newBuilder(reactContext)
                    .experiment().setNativeCodeDisabled(true).build());
        }
        // The fork's location module (a file of this project).
        modules.add(new LocationManager(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
