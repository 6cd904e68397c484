// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.uimanager.events;

/**
 * An event of one view, sent to JavaScript by the EventDispatcher.
 */
public abstract class Event<T extends Event> {

    private final int mViewTag;
    private final long mTimestamp;

    protected Event(int viewTag, long timestamp) {
        mViewTag = viewTag;
        mTimestamp = timestamp;
    }

    public final int getViewTag() {
        return mViewTag;
    }

    public final long getTimestamp() {
        return mTimestamp;
    }

    public abstract String getEventName();

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
