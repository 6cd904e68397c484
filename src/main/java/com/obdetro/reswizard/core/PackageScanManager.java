/*
 * Keeps a private "reswizard" directory of package files, each named by its package id, and builds
 * the in-memory package and resource maps from it. At load time it first renames finished ".tmp"
 * downloads to their final names, but only when debuggable. It then parses the file of each id
 * stored in the verifier's preferences. A package file holds a "qp" prefix, a 4-byte header
 * length, a JSON header and then the resource bytes. Parsing fills the caller's resource map keyed
 * by host and path, and returns a Package holding the stored MD5 string. Asset packages go through
 * the same parser, are copied into the directory when newer, and have their resources swapped into
 * ResWizard's shared maps.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.JsonMapperHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * 扫描本地包信息
 */

class PackageScanManager {
  public static final String TAG = "PackageScanManager";
  /**
   * Directory from Context.getDir, which creates it if absent. Every package file lives at
   * cacheDir/packageId, and PackageSecurityManager watches this same directory.
   */
  final File cacheDir;
  private static final String DIR_NAME = "reswizard";

  PackageScanManager(Context context) {
    this.cacheDir = context.getDir(DIR_NAME, Context.MODE_PRIVATE);
  }

  /**
   * 加载本地离线包索引
   *
   * @param packages  离线包HashMap
   * @param resources 缓存 HashMap<key, value=Resource>
   */
  void loadPackages(Map<String, Package> packages, Map<String, Resource> resources) {
    // Pending ".tmp" files are promoted only in debuggable builds; otherwise they are left in
    // place and the scan sees only already-final files.
    if (ResWizard.getInstance().debuggable) {
      replaceDownloadedFiles();
    }
    scanAvailablePackages(packages, resources);
  }

  /**
   * 替换下载成功.tmp的文件
   */
  private void replaceDownloadedFiles() {
    StringBuilder log = new StringBuilder("replaceUpdateFile()");

    // listFiles returns null when the directory cannot be listed, which the null branch below only
    // logs.
    File[] tmpFiles = cacheDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.endsWith(".tmp");
      }
    });

    if (tmpFiles == null) {
      Logger.debug("QP>" + TAG, log.toString());
    } else {
      for (File file : tmpFiles) {
        String tmpFileName = file.getName();
        // strip the ".tmp" extension
        String fileName = tmpFileName.substring(0, tmpFileName.length() - 4);
        // Example: "home.tmp" loses its last four characters and becomes "home", so it is moved to
        // cacheDir/home.
        File finalFile = getPackageFile(fileName);
        if (finalFile.exists()) {
          // The existing final file is removed first so the rename has no target in its way.
          ResUtils.deleteFile(finalFile, String.format("replaceDownloadedPackageFile(): Cannot delete exist old file %s", fileName));
        }
        ResUtils.renameFile(file, finalFile, String.format("replaceDownloadedPackageFile(): Cannot rename %s to %s", tmpFileName, fileName));
        log.append(" ").append(finalFile.getName());
      }
      Logger.error("QP>" + TAG, log.toString());
      Logger.persist("QPPackage", log.toString());
    }
  }


  /**
   * 扫描 cacheDir, 自动加载所有包到内存中
   */
  private void scanAvailablePackages(Map<String, Package> packages, Map<String, Resource> resources) {
    StringBuilder log = new StringBuilder("scanAllAvailablePackage()");

    // Package ids come from the keys of the verifier's preferences, where each key maps to that
    // package's MD5 string. A file on disk with no key is never loaded.
    Map<String, ?> packageVersions = ResWizard.getInstance().verifier.getPrefs().getAll();

    if (packageVersions == null) {
      Logger.debug("QP>" + TAG, log.toString());
      Logger.persist("QPPackage", log.toString());
    } else {
      for (Map.Entry<String, ?> entry : packageVersions.entrySet()) {
        String key = entry.getKey();
        File packageFile = getPackageFile(key);
        // Ids whose file is missing or is a directory are skipped silently, apart from being
        // absent from the log.
        if (packageFile.isFile()) {
          Package pkg = loadPackageFile(resources, key);
          if (pkg != null) {
            // The map key is the id parsed from the JSON header, not the preference key used to
            // find the file.
            packages.put(pkg.packageId, pkg);
            log.append(" ").append(pkg.packageId).append(":").append(pkg.version);
          }

        }
      }
      Logger.debug("QP>" + TAG, log.toString());
      Logger.persist("QPPackage", log.toString());
    }
  }

  /**
   * 读取完整整离线包文件索引到resources
   */
  Package loadPackageFile(@Nullable Map<String, Resource> resources, String packageId) {
    // Returns null when the file is missing, cannot be opened or fails to parse. A null resources
    // map parses the header without recording any resource.
    File packageFile = getPackageFile(packageId);
    Package pkg = null;
    if (packageFile.isFile()) {
      try {
        pkg = parsePackageStream(resources, Okio.source(packageFile), packageFile.getName());
      } catch (FileNotFoundException ignore) {
      }
    }
    return pkg;
  }

  /**
   * 将数据流解析到内存
   */
  private Package parsePackageStream(@Nullable Map<String, Resource> resources, Source source, @Nullable String packageFileName) {
    BufferedSource bufferedSource = null;
    Package pkg = null;
    try {
      bufferedSource = Okio.buffer(source);
      // check file prefix
      String prefix = bufferedSource.readString(2, Charset.forName("UTF-8"));
      // The two-byte prefix is read as UTF-8 and must be exactly "qp"; otherwise no resource is
      // recorded and null is returned.
      if (!prefix.equals("qp")) {
        String message = "Not a valid qp file: " + (packageFileName == null ? "null" : packageFileName);
        Logger.error("QP>" + TAG, message);
        Logger.persist("QPPackage", message);
        return null;
      }

      // Okio reads a 4-byte big-endian int, which gives the byte length of the JSON header that
      // follows.
      int headerLength = bufferedSource.readInt();
      String jsonHeader = bufferedSource.readString(headerLength,
          Charset.forName("UTF-8"));

      // resource offsets start after the 2-byte prefix, the 4-byte header length and the header
      int startIndex = headerLength + 6;

      // Header fields are mapped onto PackageInfo, and unknown JSON fields are ignored.
      PackageInfo info = JsonMapperHolder.getMapper().readValue(jsonHeader, PackageInfo.class);
      for (PackageInfo.RawFileInfo item : info.files) {
        // sl is "offset,length" with the offset relative to the end of the header. Example:
        // headerLength 100 gives startIndex 106, so "10,50" yields an absolute start of 116 and a
        // length of 50.
        String[] sl = item.sl.split(",");
        int resourceStart = Integer.parseInt(sl[0]) + startIndex;
        int resourceLength = Integer.parseInt(sl[1]);

        // Resources are keyed by the host and path of their URL, so two packages serving the same
        // URL collide on one key.
        String key = ResUtils.getHostAndPath(item.url);

        // Each resource points at cacheDir/projectID by absolute path, even when parsing an asset
        // stream, because that is where the asset is copied to.
        Resource resource = new Resource(key,
            item.md5,
            resourceStart,
            resourceLength,
            getPackageFile(info.projectID).getAbsolutePath(),
            info.projectID);

        // On a duplicate key the newer resource replaces the old one in the map, and the clash is
        // only logged.
        Resource oldResource = resources == null ? null : resources.put(key, resource);

        if (oldResource != null) {
          String msg = "Repeat key from source!!url=" + oldResource.url + "two projectID: " + info.projectID + "___" + oldResource.hybridID;
          Logger.error("QP>" + TAG, msg);
          Logger.persist("QPPackage", msg);
        }
      }

      // 带入已保存的MD5
      pkg = new Package(info.projectID, info.version, false, ResWizard.getInstance().verifier.getPrefs().getString(info.projectID, null), -1, -1, null, null, 0, "", false);
    } catch (Exception e) {
      // Any failure, such as a short read, bad JSON or a malformed sl number, is logged and null
      // is returned.
      String format = String.format("%s while scan package file %s. e message: %s"
          , e.getClass().getName(), (packageFileName == null ? "null" : packageFileName), e.getMessage());
      Logger.error("QP>" + TAG, format);
      Logger.persist("QPPackage", format);
    } finally {
      // Closing the buffered source also closes the underlying file or asset stream.
      if (bufferedSource != null) {
        try {
          bufferedSource.close();
        } catch (IOException ignore) {
        }
      }
    }


    return pkg;
  }

  /**
   * 读取assets下的包文件，并拷贝到cacheDir中
   *
   * @param assetsPath
   */
  @Nullable
  void installAssetPackage(String assetsPath) {
    AssetManager assets = ResUtils.getAssets();
    BufferedSink sink = null;
    try {
      // The asset is opened once here for parsing into a temporary map, then opened again later
      // for copying, because parsing consumes this stream.
      InputStream is = assets.open(assetsPath);
      HashMap<String, Resource> tempResources = new HashMap<>();
      Package newPackage = parsePackageStream(tempResources, Okio.source(is), assetsPath);

      if (newPackage == null) {
        String message = "Cannot read asset from path " + assetsPath;
        Logger.error("QP>" + TAG, message);
        Logger.persist("QPPackage", message);
        return;
      }

      String packageId = newPackage.packageId;
      File file = getPackageFile(packageId);
      Package oldPackage = null;
      // Example: if version 3 is already loaded and the asset is version 3, nothing is installed.
      // Only a strictly newer asset version replaces the loaded package.
      if (ResWizard.INSTANCE.packages != null) {
        oldPackage = ResWizard.INSTANCE.packages.get(packageId);
        if (oldPackage != null && oldPackage.version >= newPackage.version) {
          return;
        }
      }
      // The expected MD5 comes from a companion asset named by appending "md5" to the path, so
      // "a.qp" uses "a.qpmd5".
      InputStream md5c = assets.open(assetsPath + "md5");
      BufferedSource source = Okio.buffer(Okio.source(md5c));
      String md5 = source.readString(Charset.forName("UTF-8"));
      source.close();

      // The Package is rebuilt so that it carries the asset's MD5 string instead of the value read
      // from preferences.
      newPackage = new Package(newPackage.packageId,
          newPackage.version,
          newPackage.force,
          md5,
          newPackage.length,
          newPackage.type,
          newPackage.patchUrl,
          newPackage.url,
          newPackage.timeout,
          newPackage.updateMessage,
          newPackage.notify);

      // commit writes the MD5 synchronously, and it is stored before the file copy begins.
      ResWizard.getInstance().verifier.getPrefs().edit().putString(packageId, md5).commit();
      if (file.isFile()) {
        ResUtils.deleteFile(file, String.format("Cannot delete old package %s while replacing asset", file.getName()));
      }

      // The second open supplies the bytes copied into cacheDir/packageId.
      InputStream contentStream = assets.open(assetsPath);
      sink = Okio.buffer(Okio.sink(file));
      sink.writeAll(Okio.source(contentStream));
      sink.flush();
      // Replace package and resources
      ResWizard.INSTANCE.packages.put(packageId, newPackage);

      // The resource swap and the package replacement happen under ResWizard.LOCK, so other code
      // holding that lock sees them as one step.
      synchronized (ResWizard.LOCK) {
        String message = "handleAssetPackage():[REPLACE] " + newPackage.fingerPrint();
        Logger.error("QP>" + TAG, message);
        Logger.persist("QPPackage", message);

        Map<String, Resource> resources = ResWizard.INSTANCE.resources;

        if (resources != null) {
          // Old resources are removed by hybridID only when a previous version of this package was
          // loaded; otherwise the new ones are simply added.
          if (oldPackage != null) {
            //清除旧的resource
            Iterator<Map.Entry<String, Resource>> it = resources.entrySet().iterator();
            while (it.hasNext()) {
              Resource resource = it.next().getValue();
              if (resource.hybridID.equals(packageId)) {
                it.remove();
              }
            }
          }
          resources.putAll(tempResources);
        } else {
          // With no shared resource map yet, the temporary map becomes the shared map.
          ResWizard.INSTANCE.resources = tempResources;
        }

        ResWizard.INSTANCE.packages.put(packageId, newPackage);
      }
    } catch (IOException e) {
      String message = "Error while loading asset:" + e.getClass().getName() + ": " + e.getMessage();
      Logger.error("QP>" + TAG, message);
      Logger.persist("QPPackage", message);
    } finally {
      if (sink != null) {
        try {
          sink.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * 获取{cacheDir}/{packageId} filePath
   */
  File getPackageFile(String packageId) {
    // The path is built by string concatenation, so "home" becomes <cacheDir>/home.
    return new File(this.cacheDir.getAbsolutePath() + "/" + packageId);
  }

  /**
   * JSON header model. "hybridid" fills projectID, and each files entry describes one resource.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  static class PackageInfo {
    @JsonProperty("hybridid")
    public String projectID;
    public int version;
    public List<RawFileInfo> files;

    public static class RawFileInfo {
      public String url;
      /**
       * Holds "offset,length" as decimal numbers separated by a comma.
       */
      public String sl;
      public String md5;
    }
  }
}
