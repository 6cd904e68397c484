// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * The queues of one React instance.
 */
public class ReactQueueConfiguration {

    private final MessageQueueThread mJSQueueThread;

    public ReactQueueConfiguration(MessageQueueThread jsQueueThread) {
        mJSQueueThread = jsQueueThread;
    }

    public MessageQueueThread getJSQueueThread() {
        return mJSQueueThread;
    }
}
