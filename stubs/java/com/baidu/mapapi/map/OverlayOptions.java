// Stand-in for the Baidu map SDK's OverlayOptions: the common base of the options that describe
// one map overlay.
package com.baidu.mapapi.map;

/**
 * Describes an overlay to be added to the map.
 */
public abstract class OverlayOptions {
}
