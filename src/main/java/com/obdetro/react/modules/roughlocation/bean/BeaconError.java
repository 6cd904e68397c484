package com.obdetro.react.modules.roughlocation.bean;

/**
 * Why a beacon scan failed; JS receives the ordinal as the "type" of "beaconScanFail".
 */
public enum BeaconError {
    RNXBeaconErrorTypeUnknown,
    RNXBeaconErrorTypeBuletoothClose,
    RNXBeaconErrorTypeLocationDenied
}
