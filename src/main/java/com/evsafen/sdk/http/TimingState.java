/*
 * Holds timing, byte and outcome counters for HTTP activity, where UNSET (-1) marks a timestamp
 * not yet recorded.
 */
package com.evsafen.sdk.http;

public class TimingState {

    /** Marks a timestamp that has not been recorded. */
    public static final long UNSET = -1L;

    public volatile long startMillis = UNSET;
    public long firstMillis = UNSET;
    public long lastMillis = UNSET;
    public long endMillis = UNSET;
    public long peakMillis = UNSET;
    public long totalMillis = UNSET;

    public long bytesIn;
    public long bytesOut;

    public long sampleCount;

    public long errorCount;
    public long retryCount;
    public long successCount;

    /**
     * Clears every field except startMillis, which keeps its value; startMillis is also the only
     * volatile field.
     */
    public void reset() {
        firstMillis = UNSET;
        lastMillis = UNSET;
        endMillis = UNSET;
        peakMillis = UNSET;
        totalMillis = UNSET;
        bytesIn = 0;
        bytesOut = 0;
        sampleCount = 0;
        errorCount = 0;
        retryCount = 0;
        successCount = 0;
    }
}
