/*
 * Starts the whole app and checks that its React context offers the video player module and view
 * manager: a player created through RNXVideoPlayer resolves its promise, and the UI manager builds
 * a SimpleVideoView for RNXVideoViewManager.
 */
package com.garronix.react.modules.videoplayer;

import static org.junit.Assert.assertTrue;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The running app offers RNXVideoPlayer and RNXVideoViewManager to JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerAppTest {

    @Test
    public void theAppCreatesPlayersAndVideoViews() {
        ReactContext context = StartApp.reactContext();
        PromiseImpl created = new PromiseImpl();
        for (NativeModule module : context.getCatalystInstance().getNativeModules()) {
            if (module.getName().equals("RNXVideoPlayer")) {
                ((VideoResourceManager) module).createVideoPlayer(created);
            }
        }
        // Resolved only if the loop found the module, since nothing else calls createVideoPlayer.
        assertTrue(created.isResolved());
        // 1001 is just the tag given to the new view.
        assertTrue(context.getNativeModule(UIManagerModule.class)
                .createView(1001, "RNXVideoViewManager") instanceof SimpleVideoView);
    }
}
