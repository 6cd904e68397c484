package com.obdetro.react.modules.roughlocation.bean;

/**
 * The outcome of one location request: which source (1 Wi-Fi, 2 GPS, 3 cell) and its status.
 */
public class BaseLocationInfo {

    public int infoType;
    public int status;

    public BaseLocationInfo(int infoType) {
        this.infoType = infoType;
    }
}
