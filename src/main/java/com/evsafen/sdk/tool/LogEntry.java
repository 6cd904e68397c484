package com.evsafen.sdk.tool;

import org.json.JSONObject;

/**
 * One LogDog queue entry. type: "u" (UE log text), "j" (UE log JSON), "d"/"v"/"i"/"w"/"e" (local
 * log levels), "s" (process() runs it). flags say on which networks a UE entry may be sent:
 * 1 Wi-Fi, 2 Ethernet, 4 any other; entries made without flags go on every network.
 */
public class LogEntry {

    public static final int FLAGS_ANY_NETWORK = 1 | 2 | 4;

    protected long timestamp;
    private final String type;
    private final String tag;
    private final String content;
    private final int flags;
    /**
     * When set, a "u" entry is sent as this JSON instead of its text.
     */
    public JSONObject jsonData;

    public LogEntry(long timestamp, String type, String tag, String content) {
        this(timestamp, type, tag, content, FLAGS_ANY_NETWORK);
    }

    public LogEntry(long timestamp, String type, String tag, String content, int flags) {
        this.timestamp = timestamp;
        this.type = type;
        this.tag = tag;
        this.content = content;
        this.flags = flags;
    }

    public long getTime() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public String getContent() {
        return content;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * The work of an "s" entry; none by default.
     */
    public void process() {
    }
}
