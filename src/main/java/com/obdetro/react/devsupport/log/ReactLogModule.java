package com.obdetro.react.devsupport.log;

/**
 * One JS log line as it is uploaded, serialized to JSON through its public fields.
 */
public class ReactLogModule {
    public final String packageName;
    public final String device;
    public final String msg;
    public final long timeMillis;

    public ReactLogModule(String packageName, String device, String msg, long timeMillis) {
        this.packageName = packageName;
        this.device = device;
        this.msg = msg;
        this.timeMillis = timeMillis;
    }
}
