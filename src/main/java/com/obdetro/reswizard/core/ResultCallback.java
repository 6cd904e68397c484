/*
 * Single-method callback that receives one result of type T.
 */
package com.obdetro.reswizard.core;

public interface ResultCallback<T> {
  void onResult(T result);
}
