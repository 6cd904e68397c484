/*
 * Exposes the QR code reader to JavaScript as a package that holds one native module and no view
 * managers.
 */
package com.obdetro.react.modules.qrcode;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registered as a ReactPackage by the generated ProvideClass.
 */
public class QrCodeModule implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new reader module for each React context, in a list that cannot be changed.
        return Collections.<NativeModule>singletonList(new QrCodeReaderModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds no views of its own.
        return Collections.emptyList();
    }
}
