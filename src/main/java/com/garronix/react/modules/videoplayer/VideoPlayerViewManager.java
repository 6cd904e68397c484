/*
 * Exposes a native video view to React Native as RNXVideoViewManager and lets JS drive playback
 * through it. setVideoResource ties a view to a player that VideoResourceManager created: it looks
 * the id up in IjkVideoPlayer.INSTANCES, gives that player the url and attaches the view. The
 * playback methods then act on videoView.getVideoPlayer(). Seek and duration answer through
 * promises, and events reach the view under the direct event names exported here. A view is
 * released when React drops it.
 */
package com.garronix.react.modules.videoplayer;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.evsafen.sdk.utils.Logger;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoPlayerViewManager extends SimpleViewManager<SimpleVideoView> {
    private ReactContext mReactContext;
    private static final String VIDEO_PLAYER_CLASS = "RNXVideoViewManager";

    public VideoPlayerViewManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return VIDEO_PLAYER_CLASS;
    }

    /**
     * Called when the fillMode prop changes; the string is handed to the view unchanged.
     */
    @ReactProp(name = "fillMode")
    public void setFillMode(SimpleVideoView videoView, String mode) {
        videoView.setFillMode(mode);
    }

    @Override
    protected SimpleVideoView createViewInstance(ThemedReactContext reactContext) {
        // Each new view overwrites this, so it holds the context of the most recently created
        // view.
        mReactContext = reactContext;
        SimpleVideoView videoView = new SimpleVideoView(reactContext);
        return videoView;
    }

    @Override
    public void onDropViewInstance(SimpleVideoView view) {
        // React finishes its own teardown first, then the view's release runs; the log line
        // identifies the dropped instance by its hash code.
        super.onDropViewInstance(view);
        view.release();
        Logger.info("RNXVideoPlayer", String.format(Locale.CHINA, "<Alex> DropVideoView:%s", view.hashCode()));
    }

    @ReactMethod
    public void setVideoResource(SimpleVideoView videoView,ReadableMap sourceMap, final Promise promise) {
        if (videoView != null) {
            // The view is made visible before the id lookup, so a call that is rejected still
            // leaves it shown.
            videoView.setVisibility(View.VISIBLE);

            // sourceMap must hold "url" and "playerid"; an id that names no player in INSTANCES
            // (unknown or already released) rejects.
            String url = sourceMap.getString("url");
            int playerId = sourceMap.getInt("playerid");
            IjkVideoPlayer ijkVideoPlayer =  IjkVideoPlayer.INSTANCES.get(playerId);
            if (ijkVideoPlayer == null) {
                promise.reject("player is null","player is null");
                return;
            }
            // The url is set before the view is attached, and the promise resolves with the string
            // succ only after both calls return.
            ijkVideoPlayer.setDataSource(url);
            ijkVideoPlayer.attachVideoView(videoView);
            promise.resolve("succ");
        } else {
            promise.reject("videoView is null","videoView is null");
        }
    }

    @ReactMethod
    public void start(SimpleVideoView videoView) {
        if (videoView != null) {
            Logger.debug(MediaPlayerTag.TAG, "start");
            videoView.getVideoPlayer().start();
        }
    }

    @ReactMethod
    public void pause(SimpleVideoView videoView) {
        if (videoView != null) {
            Logger.debug(MediaPlayerTag.TAG, "pause");
            videoView.getVideoPlayer().pause();
        }
    }

    @ReactMethod
    public void seekTo(final SimpleVideoView videoView, double time, final Promise promise) {
        Logger.debug(MediaPlayerTag.TAG, "seekTo");
        if (videoView != null) {
            // Every outcome resolves and none rejects; the code tells them apart: 1 for a negative
            // time, 2 past the duration, 0 after completion. For example, with a duration of 60000
            // a time of 70000 gives code 2 and no seek.
            if (time < 0) {
                WritableMap map = Arguments.createMap();
                map.putInt("code",1);
                map.putString("message","时间点小于0");
                promise.resolve(map);
            } else if (time > videoView.getVideoPlayer().getDuration()) {
                WritableMap map = Arguments.createMap();
                map.putInt("code",2);
                map.putString("message","时间点超出视频总时长");
                promise.resolve(map);
            } else {
                // The listener is installed before seekTo is issued, so a completion that fires at
                // once is still caught.
                videoView.getVideoPlayer().setSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                        // Success resolves with code 0 only once the player reports the seek
                        // complete; later seeks go to the player's own listener again.
                        videoView.getVideoPlayer().setSeekCompleteListener(null);
                        WritableMap map = Arguments.createMap();
                        videoView.getVideoPlayer().logStatus("onSeekCompleted");
                        map.putInt("code",0);
                        map.putString("message","成功");
                        promise.resolve(map);
                    }
                });
                // The cast truncates toward zero, so a time of 1500.9 seeks to 1500.
                videoView.getVideoPlayer().seekTo((long) time);
            }
        }
    }

    @ReactMethod
    public void getDuration(SimpleVideoView videoView, final Promise promise) {
        if (videoView != null) {
            // The player's long duration is widened to a double because the bridge carries no long
            // type.
            double duration = videoView.getVideoPlayer().getDuration();
            promise.resolve(duration);
            Logger.debug(MediaPlayerTag.TAG, String.format("getDuration duration:%s", duration));
        }
    }

    /**
     * Five Name values are mapped, each from its top key to a registrationName of its desc, so
     * topProgressUpdate becomes onProgressUpdate.
     */
    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // The event names registered as direct events for views of this manager.
        return MapBuilder.of(
                JSEvents.Name.VOLUME_UPDATE.top,
                MapBuilder.of("registrationName", JSEvents.Name.VOLUME_UPDATE.desc),
                JSEvents.Name.PROGRESS_UPDATE.top,
                MapBuilder.of("registrationName", JSEvents.Name.PROGRESS_UPDATE.desc),
                JSEvents.Name.STATUS_UPDATE.top,
                MapBuilder.of("registrationName", JSEvents.Name.STATUS_UPDATE.desc),
                JSEvents.Name.ERROR_UPDATE.top,
                MapBuilder.of("registrationName", JSEvents.Name.ERROR_UPDATE.desc),
                JSEvents.Name.BUFFERING_UPDATE.top,
                MapBuilder.of("registrationName", JSEvents.Name.BUFFERING_UPDATE.desc)
        );
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Fixed strings that JS can read as constants of this manager.
        return MapBuilder.<String, Object>of(
                "playerFillModeAspect", "ASPECT",
                "playerFillModeAspectFill", "ASPECT_FILL",
                "playerFillModeResize", "RESIZE"
        );
    }
}
