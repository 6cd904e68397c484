/*
 * Native module RNXVideoPlayer that manages players by integer id for JS. createVideoPlayer builds
 * a player and returns its id. The other methods look that id up in IjkVideoPlayer.INSTANCES and
 * act on the player found. An unknown id does nothing, except in getResolution, which rejects. The
 * same id ties a view to its player through VideoPlayerViewManager.setVideoResource.
 */
package com.garronix.react.modules.videoplayer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.sdk.utils.Logger;

import java.util.Locale;

public class VideoResourceManager extends ReactContextBaseJavaModule {
	@Override
	public void onReactInitialized() {
		// The emitter is looked up once the React instance has initialized, not in the
		// constructor.
		mEventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
	}
	public static final String REACT_CLASS = "RNXVideoPlayer";
	private DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter;

	public VideoResourceManager(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public String getName() {
		return REACT_CLASS;
	}

	@ReactMethod
	public void createVideoPlayer(final Promise promise) {
		// Nothing is stored in this module; the resolved id is the only handle JS gets for later
		// calls.
		IjkVideoPlayer ijkVideoPlayer = new IjkVideoPlayer(getReactApplicationContext());
		WritableMap map = Arguments.createMap();
		map.putInt("playerid",ijkVideoPlayer.getPlayerId());
		promise.resolve(map);
	}

	@ReactMethod
	public void setVideoUrl(int playerId,String videoUrl) {
		Logger.debug(MediaPlayerTag.TAG, String.format("setVideoUrl playerId:%s url:%s",playerId,videoUrl));
		IjkVideoPlayer ijkVideoPlayer = IjkVideoPlayer.INSTANCES.get(playerId);
		if (null != ijkVideoPlayer) {
			ijkVideoPlayer.setDataSource(videoUrl);
		}
	}
	@ReactMethod
	public void prepare(int playerId) {
		Logger.debug(MediaPlayerTag.TAG, String.format("prepare playerId:%s",playerId));
		IjkVideoPlayer ijkVideoPlayer = IjkVideoPlayer.INSTANCES.get(playerId);
		if (null != ijkVideoPlayer) {
			ijkVideoPlayer.prepare();
		}
	}
	@ReactMethod
	public void releasePlayer(int playerId) {
		Logger.debug(MediaPlayerTag.TAG, String.format("release playerId:%s",playerId));
		IjkVideoPlayer ijkVideoPlayer = IjkVideoPlayer.INSTANCES.get(playerId);
		if (null != ijkVideoPlayer) {
			ijkVideoPlayer.release();
		}
	}
	@ReactMethod
	public void getResolution(int playerId,final Promise promise) {
		IjkVideoPlayer ijkVideoPlayer = IjkVideoPlayer.INSTANCES.get(playerId);
		if (null == ijkVideoPlayer) {
			promise.reject("9","videoSourceInvalid");
		} else {
			int videoRotation = ijkVideoPlayer.getRotation();
			int videoWidth = ijkVideoPlayer.getVideoWidth();
			int videoHeight = ijkVideoPlayer.getVideoHeight();
			// Code 8 means a dimension is zero or negative; code 9 above means no player had the
			// id.
			if (videoWidth <= 0 || videoHeight <= 0) {
				promise.reject("8","getResolutionError");
			} else {
				// A quarter-turn rotation swaps width and height, so 1920x1080 at 90 becomes
				// 1080x1920. The three XORs swap without a temporary: w=1920^1080, then
				// h=w^1080=1920, then w=w^1920=1080.
				if (videoRotation == 90 || videoRotation == 270) {
					videoWidth = videoWidth ^ videoHeight;
					videoHeight = videoWidth ^ videoHeight;
					videoWidth = videoWidth ^ videoHeight;
				}
				Logger.debug(MediaPlayerTag.TAG,String.format(Locale.CHINA,"getResolution:%s width: %d height: %d",playerId,videoWidth,videoHeight));
				WritableMap map = Arguments.createMap();
				map.putInt("width",videoWidth);
				map.putInt("height",videoHeight);
				promise.resolve(map);
			}
		}
	}
}
