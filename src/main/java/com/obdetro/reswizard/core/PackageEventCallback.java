package com.obdetro.reswizard.core;

import com.obdetro.reswizard.core.model.Package;

import java.util.Collection;

/**
 * Package 事件回调
 */

public abstract class PackageEventCallback {
  /**
   * Only the name is required. Every other callback does nothing unless overridden.
   */
  public abstract String getName();

  /**
   * 包列表变化时回调
   *
   * @param availables
   * @param loadCache
   * @param errorMessage
   */
  public void onPackagesChanged(Collection<Package> availables, Collection<Package> loadCache, String errorMessage) {
  }

  /**
   * 下载进度
   *
   * @param p
   * @param progress
   * @param total
   */
  public void onProgress(Package p, long progress, long total) {
  }

  /**
   * 下载错误
   */
  public void onPackageError(Package p, String message) {

  }

  public void onError(String message) {
  }

  /**
   * 如果return true则替换已缓存的包
   */
  public boolean shouldReplace(Package oldVersion, Package newVersion) {
    // By default every new version replaces the cached one. Return false to keep the cached
    // package.
    return true;
  }


  /**
   * 移除失效Package后回调
   *
   * @param p
   */
  public void onPackageRemoved(Package p) {

  }

  /**
   * 当前 Package 下载完成并可用
   *
   * @param p
   */
  public void onPackageReady(Package p) {
  }
}
