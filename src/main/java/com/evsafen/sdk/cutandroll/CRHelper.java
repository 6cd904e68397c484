package com.evsafen.sdk.cutandroll;

/**
 * Types shared by the cut-and-roll log store.
 */
public class CRHelper {

    /**
     * What the store does once its directory reaches the size limit: SIZE drops the oldest closed
     * segments, STRIP drops new entries until an upload frees room.
     */
    public enum CRType {
        STRIP, SIZE
    }

    public interface OnLogListener {
        /**
         * A batch of the channel is ready to be taken.
         */
        void onChannelReady(String channel);
    }
}
