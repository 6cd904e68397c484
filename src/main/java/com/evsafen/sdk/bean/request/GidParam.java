/*
 * Request body of device facts for the gid service. NON_DEFAULT makes Jackson omit fields still at
 * a new instance's value, so null strings and lists and zero numbers are not sent.
 */
package com.evsafen.sdk.bean.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The device facts posted to the gid service; fields left unset are not sent.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class GidParam {
    public String isRoot;
    public String deviceId;
    public String gid;
    public String deviceModel;
    public String deviceVersion;
    public String androidId;
    public String imei;
    public String serialNumber;
    /**
     * A count of 0 is left out of the JSON, the same as an unset field.
     */
    public int coreNumber;
    public String wifiMac;
    public String bluetoothMac;
    /**
     * A width, height or density of 0 is likewise omitted.
     */
    public int displayWidth;
    public int displayHeight;
    public float displayDensity;
    public String kernelVersion;
    public List<String> sensors;
    public String buildId;
    public String display;
    public String product;
    public String device;
    public String board;
    public String manufacturer;
    public String brand;
    public String bootloader;
    public String hardware;
    public String serial;
    public List<String> abi;
    public String incremental;
    public String baseOS;
    public int sdkVersion;
    public String fingerprint;
}
