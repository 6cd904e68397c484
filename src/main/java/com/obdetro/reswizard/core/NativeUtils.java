/*
 * Loads the bzip2-lib native library and exposes its package patching call.
 */
package com.obdetro.reswizard.core;

class NativeUtils {
  static {
    System.loadLibrary("bzip2-lib");
  }

  public static native String patchPackage(String origin, String patch, String target);
}
