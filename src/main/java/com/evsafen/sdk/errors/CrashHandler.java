/*
 * Loads the native breakpad library when the class is first initialized and exposes two native
 * methods backed by it; a load failure is only logged, not thrown.
 */
package com.evsafen.sdk.errors;

import com.facebook.soloader.SoLoader;
import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.utils.Logger;

import java.security.KeyStore;

@Keep
public class CrashHandler {

    static {
        try {
            SoLoader.loadLibrary("breakpad");
        } catch (Throwable e) {
            Logger.log("native_crash", "load breakpad fail..", e);
        }
    }

    public native void initBreakPad(String path);

    public native static KeyStore getKeyStore();
}
