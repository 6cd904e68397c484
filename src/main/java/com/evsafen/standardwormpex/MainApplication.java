package com.evsafen.standardwormpex;

import com.obdetro.kit.application.RNXBaseApplication;

/**
 * The app's Application: the SDK and React Native host set-up runs from its base classes.
 */
public class MainApplication extends RNXBaseApplication {

    @Override
    public int getSplashImageId() {
        return R.drawable.splash_placeholder;
    }
}
