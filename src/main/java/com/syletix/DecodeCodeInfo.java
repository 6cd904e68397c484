/*
 * Holds one decoded code: its type, its text and its corner points, plus a source tag and two
 * timing fields that callers fill in. Two instances are equal when codeType and decodeResult
 * match, whatever their points, source or timings. hashCode uses the same two fields, so a set or
 * map keeps one entry per code value.
 */
package com.syletix;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Data sample：
 * {
 * coodeType = 10,
 * decodeResult = SF-12345,
 * locations = [
 * [821,1084]
 * [1519,1108]
 * [1521,904]
 * [846,880]
 * ]
 * }
 */

public class DecodeCodeInfo {
    /**
     * Values for source. setSource does not check them, and new objects start as SOURCE_NONE.
     */
    public static final int SOURCE_NONE=0x0000;
    public static final int SOURCE_All=0x0001;
    public static final int SOURCE_SCANDIT =0x0002;
    public static final int SOURCE_WSCAN =0x0003;

    /**
     * Starts with capacity 4, matching the four corners in the sample, but addPoint can add more.
     */
    private List<Point> location = new ArrayList<Point>(4);
    private int codeType;
    private int source=SOURCE_NONE;
    private String decodeResult = null;
    private long scanditTime;
    private long wscanTime;

    public DecodeCodeInfo() {}

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public int getCodeType() {
        return codeType;
    }

    public void addPoint(int x, int y) {
        Point point = new Point();
        point.set(x, y);
        location.add(point);
    }

    public void addPoint(Point point) {
        location.add(point);
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it change this object.
     * setLocation likewise keeps the caller's list instead of copying it.
     */
    public List<Point> getLocation() {
        return location;
    }
    public void setDecodeResult(String result) {
        decodeResult = result;
    }

    public String getDecodeResult() {
        return decodeResult;
    }

    public void setLocation(List<Point> location) {
        this.location = location;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public long getScanditTime() {
        return scanditTime;
    }

    public void setScanditTime(long scanditTime) {
        this.scanditTime = scanditTime;
    }

    public long getWscanTime() {
        return wscanTime;
    }

    public void setWscanTime(long wscanTime) {
        this.wscanTime = wscanTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;


        DecodeCodeInfo that = (DecodeCodeInfo) o;

        if (codeType != that.codeType) {
            return false;
        }

        return decodeResult != null ? decodeResult.equals(that.decodeResult) : that.decodeResult == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with a null decodeResult counting as 0.
        int result = codeType;
        result = 31 * result + (decodeResult != null ? decodeResult.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DecodeCodeInfo{" +
                "location=" + location +
                ", codeType=" + codeType +
                ", source=" + source +
                ", decodeResult='" + decodeResult + '\'' +
                ", scanditTime=" + scanditTime +
                ", wscanTime=" + wscanTime +
                '}';
    }
}
