/*
 * Holds the log tag shared by the player view manager and module.
 */
package com.garronix.react.modules.videoplayer;

public class MediaPlayerTag {
    public static final String TAG = "mediaplayer";
}
