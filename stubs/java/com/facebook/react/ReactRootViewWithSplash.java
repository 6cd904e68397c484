// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Fork: a ReactRootView with an optional splash image on top of it.
 */
public class ReactRootViewWithSplash extends FrameLayout {

    private ReactRootView mReactRootView;
    private ImageView mSplashImage;

    public ReactRootViewWithSplash(Context context) {
        super(context);
    }

    public void setReactRootView(ReactRootView reactRootView) {
        mReactRootView = reactRootView;
        addView(reactRootView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public ReactRootView getReactRootView() {
        return mReactRootView;
    }

    public void setSplashImage(int resId) {
        if (mSplashImage == null) {
            mSplashImage = new ImageView(getContext());
            mSplashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(mSplashImage, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
        mSplashImage.setImageResource(resId);
    }

    public View getSplashImage() {
        return mSplashImage;
    }
}
