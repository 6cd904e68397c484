/*
 * Builds the payload maps for player events and sends them to JavaScript in one of two ways.
 * Broadcasts emit a global device event under a Name's desc, while dispatches deliver to one view
 * by id under its top key. Each payload starts as a code and description from a Play or Error
 * value, then gets the player's id and url, and then the extras, which are written last.
 */
package com.garronix.react.modules.videoplayer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class JSEvents {

    /**
     * Global variant: no view id is involved, so any JS listener subscribed to event.desc receives
     * the map, for example onStatusUpdate for STATUS_UPDATE.
     */
    public static void broadcastPlayEvent(DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter,
                                           Name event, Play play,
                                     IjkVideoPlayer player,
                                           String... extras) {
        WritableMap map = createPlayMap(play);
        //当前播放器的id和url
        putPlayerInfo(map, player);
        putExtras(map, extras);
        eventEmitter.emit(event.desc, map);
    }

    /**
     * Same steps as broadcastPlayEvent, but code and description come from an Error, so
     * PREPARE_ERROR gives code 1 and description prepare_error.
     */
    public static void broadcastErrorEvent(DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter,
                                             Name event, Error error,
                                      IjkVideoPlayer player,
                                             String... extras) {
        WritableMap map = createErrorMap(error);
        //当前播放器的id和url
        putPlayerInfo(map, player);
        putExtras(map, extras);
        eventEmitter.emit(event.desc, map);
    }

    //播放事件
    public static void dispatchPlayEvent(ReactApplicationContext reactContext,
                                     int viewId,
                                     Name name, Play play,
                                     IjkVideoPlayer player,
                                     String... extras) {
        WritableMap map = createPlayMap(play);
        putPlayerInfo(map, player);
        putExtras(map, extras);
        // View-targeted variant: the top name, such as topProgressUpdate, must be exported by the
        // view manager as a direct event for JS to route it to the matching on-prop.
        reactContext.getJSModule(RCTEventEmitter.class)
                .receiveEvent(
                        viewId,
                        name.top,
                        map
                );
    }

    //错误事件
    public static void dispatchErrorEvent(ReactApplicationContext reactContext,
                                      int viewId,
                                      Name name, Error error,
                                      IjkVideoPlayer player,
                                      String... extras) {
        WritableMap map = createErrorMap(error);
        putPlayerInfo(map, player);
        putExtras(map, extras);
        reactContext.getJSModule(RCTEventEmitter.class)
                .receiveEvent(
                        viewId,
                        name.top,
                        map
                );
    }

    public static WritableMap createPlayMap(Play play) {
        return createMap(play.code, play.desc);
    }

    public static WritableMap createErrorMap(Error error) {
        return createMap(error.code, error.desc);
    }

    /**
     * Both enums go through here, so Play.PAUSED yields code 4 and description paused.
     */
    public static WritableMap createMap(int code, String desc) {
        WritableMap map = Arguments.createMap();
        map.putInt("code", code);
        map.putString("description", desc);
        return map;
    }

    /**
     * extras is a flat list of alternating keys and values, so ("state", "on", "id", "7") stores
     * state=on and id=7, both as strings; no extras gives an empty array and adds nothing.
     */
    public static void putExtras(WritableMap map, String... extras) {
        if (map == null || extras == null) {
            return;
        }
        // An odd count would leave a key without a value and push extras[index + 1] past the end,
        // so it is refused before anything is written.
        if ((extras.length & 1) != 0) {
            throw new IllegalArgumentException("must pair of key and value");
        }
        int index = 0;
        while (index < extras.length) {
            map.putString(extras[index], extras[index + 1]);
            index += 2;
        }
    }

    //存放playerid和url
    public static void putPlayerInfo(WritableMap map, IjkVideoPlayer player) {
        // Only a null map is skipped; player is a precondition and must be non-null, because its
        // id and url are read directly.
        if (map == null) {
            return;
        }
        map.putInt("playerid",player.getPlayerId());
        map.putString("url",player.getUrl());
    }

    /**
     * top is the native key used by the dispatch methods, and desc is the JS name used by
     * broadcasts and as the registrationName.
     */
    enum Name {
        VOLUME_UPDATE("topVolumeUpdate", "onVolumeUpdate"),
        PROGRESS_UPDATE("topProgressUpdate", "onProgressUpdate"),
        BUFFERING_UPDATE("topBufferingUpdate", "onBufferingUpdate"),
        STATUS_UPDATE("topStatusUpdate", "onStatusUpdate"),
        ERROR_UPDATE("topErrorUpdate", "onErrorUpdate"),
        PREPARE_UPDATE("topPlayerPrepareUpdate", "playerPrepareUpdate");

        public final String desc;
        public final String top;

        /**
         * Arguments arrive as (top, desc), so the first string of each constant is the top key.
         */
        Name(String top, String desc) {
            this.desc = desc;
            this.top = top;
        }
    }

    /**
     * Codes follow declaration order, from 0 for DEFAULT through 8 for COMPLETED.
     */
    enum Play {
        DEFAULT(0, "default"),
        PREPARING(1, "preparing"),
        PREPARED(2, "prepared"),
        PLAYING(3, "playing"),
        PAUSED(4, "paused"),
        SEEKING(5, "seeking"),
        BUFFERING(6, "buffering"),
        DESTORYED(7, "destoryed"),
        COMPLETED(8,"completed");

        public final int code;
        public final String desc;

        Play(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }
    }

    /**
     * Codes are explicit rather than ordinal: 0, 1 and 3.
     */
    enum Error {
        INVALID_OPERATION(0, "invalid_operation"),
        PREPARE_ERROR(1, "prepare_error"),
        UNKNOWN(3, "unknown");

        public final int code;
        public final String desc;

        Error(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }
    }
}
