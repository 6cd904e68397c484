package com.obdetro.react.modules.roughlocation;

import java.util.Locale;

/**
 * An iBeacon advertisement: manufacturer data of Apple (0x004C) with type 0x02, length 0x15,
 * then a 16-byte UUID, major, minor and the calibrated power at 1 m.
 */
public class Beacon {

    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private final String uuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    private Beacon(String uuid, int major, int minor, int txPower, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /**
     * Walks the advertisement's length-type-data structures; null when none is an iBeacon.
     */
    public static Beacon parse(byte[] scanRecord, int rssi) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xff;
            if (length == 0) {
                break;
            }
            int type = scanRecord[i + 1] & 0xff;
            int data = i + 2;
            if (type == 0xff && length >= 26 && data + 25 <= scanRecord.length
                    && (scanRecord[data] & 0xff) == 0x4c && scanRecord[data + 1] == 0
                    && scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
                StringBuilder hex = new StringBuilder();
                for (int k = 0; k < 16; k++) {
                    hex.append(String.format(Locale.ENGLISH, "%02x", scanRecord[data + 4 + k] & 0xff));
                }
                hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
                int major = (scanRecord[data + 20] & 0xff) << 8 | (scanRecord[data + 21] & 0xff);
                int minor = (scanRecord[data + 22] & 0xff) << 8 | (scanRecord[data + 23] & 0xff);
                return new Beacon(hex.toString(), major, minor, scanRecord[data + 24], rssi);
            }
            i += length + 1;
        }
        return null;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Estimated distance in metres from rssi and the power at 1 m; -1 when unknown.
     */
    public double getAccuracy() {
        if (rssi == 0 || txPower == 0) {
            return -1;
        }
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    /**
     * Immediate below 0.5 m, near up to 4 m, far beyond, unknown without a distance.
     */
    public int getProximity() {
        double accuracy = getAccuracy();
        if (accuracy < 0) {
            return PROXIMITY_UNKNOWN;
        }
        if (accuracy < 0.5) {
            return PROXIMITY_IMMEDIATE;
        }
        return accuracy <= 4.0 ? PROXIMITY_NEAR : PROXIMITY_FAR;
    }
}
