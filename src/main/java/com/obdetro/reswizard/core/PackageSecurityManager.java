/*
 * Checks each loaded package file against an MD5 kept in preferences in Base64-encoded encrypted
 * form, and watches the package directory for tampering. startChecks starts watching and then runs
 * checkPackage on each package on one background thread. Each call moves a package from unchecked
 * to passed or failed and counts down pendingChecks. When the count reaches zero, or there were no
 * packages, finishThread removes failed packages, resets PackageUpdateManager.state and starts an
 * update check. A change, move or delete of a passed package's file is reported, shown as a toast,
 * and ends the app two seconds later.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.zalneto.porscheutil.EncryptionUtil;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.info.MonitorUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.DeviceInfoUtil;
import com.evsafen.sdk.utils.AppContextHolder;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 包安全校验管理器
 */

class PackageSecurityManager {
  public static final String TAG = "PkgSecurityManager";

  /**
   * Values of Package.isSecurity.
   */
  static final int STATE_UNCHECKED = 0, STATE_PASSED = 1, STATE_FAILED = 2;
  /**
   * Choose which failure event name verifyFileMd5 reports.
   */
  static final int TYPE_PACKAGE_FILE = 1, TYPE_PATCH = 2, TYPE_FULL = 3;

  private static final String PREFS_NAME = "reswizard_config";

  private ExecutorService executor = Executors
      .newSingleThreadExecutor();
  /**
   * Created once in the constructor and started when the pending check count reaches zero.
   */
  private Thread finishThread;
  // for all checks
  private AtomicInteger pendingChecks;

  private FileObserver fileObserver;
  private SharedPreferences prefs;

  public PackageSecurityManager(Context context) {
    // Maps each packageId to its encrypted MD5 string. The same preferences are read by
    // PackageScanManager and written when assets are installed.
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    this.finishThread = new Thread(new Runnable() {
      @Override
      public void run() {
        //清除安全未通过的包数据
        removeInvalidPackages();

        PackageUpdateManager.state.set(0);
        ResWizard.getInstance().updateManager.checkForUpdate();
      }
    });

    // Reads scanManager.cacheDir, so ResWizard's scanManager must already exist when this
    // constructor runs.
    this.fileObserver = new FileObserver(
        ResWizard.getInstance().scanManager.cacheDir.getAbsolutePath(),
        FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.DELETE | FileObserver.DELETE_SELF
            | FileObserver.MOVE_SELF) {
      @Override
      public void onEvent(final int event, final String path) {
        // Events on temporary and cache files never count as tampering.
        if (path != null && (
            path.endsWith(".tmp") || path.endsWith(".cache") ||
            path.endsWith(".cache2"))) {
          return;
        }

        String eventName = null;
        // Events are matched by exact value, so an unlisted or combined value leaves eventName
        // null and the handling still goes on.
        switch (event) {
          case FileObserver.DELETE:
            eventName = "DELETE";
            break;
          case FileObserver.DELETE_SELF:
            eventName = "DELETE_SELF";
            break;
          case FileObserver.MOVE_SELF:
            eventName = "MOVE_SELF";
            break;
          case FileObserver.MOVED_FROM:
            eventName = "MOVED_FROM";
            break;
          case FileObserver.MODIFY:
            eventName = "MODIFY";
            break;
        }

        if (path != null) {
          synchronized (ResWizard.LOCK) {
            // The path is the file name inside the watched directory, which is the packageId.
            // Files of unknown or not-yet-passed packages are ignored.
            Package info = ResWizard.getInstance().packages.get(path);
            if (info == null || info.isSecurity != STATE_PASSED) {
              return;
            }
          }
        }

        // Posting to the main looper lets the toast be shown from the observer's callback.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
          @Override
          public void run() {
            MonitorUtils.reportError(
                "localpackage",
                "localpackage_runningfile_modified",
                String.format("文件:%s被篡改,event:%s", path, event));
            Toast.makeText(ResUtils.getAppContext(),
                "关键性文件遭篡改, 请重启App",
                Toast.LENGTH_LONG).show();
          }
        });
        String message = String.format("FileObserver.onEvent: event=%s path=%s", eventName, path);
        Logger.error("QP>" + TAG, message);
        Logger.persist("QPPackage", message);

        // Exit is delayed 2000 ms so the toast can appear before the app ends.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            DeviceInfoUtil.exitApp(AppContextHolder.getContext());
          }
        }, 2000);
      }
    };
  }

  /**
   * 删除校验失败包的数据,不可再使用
   */
  private void removeInvalidPackages() {
    //校验失败的包不能再用
    Iterator<Map.Entry<String, Package>> iterator = ResWizard.getInstance().packages.entrySet().iterator();
    // Entries are removed through the iterator so the map can be changed while it is being walked.
    while (iterator.hasNext()) {
      Map.Entry<String, Package> entry = iterator.next();
      if (entry.getValue().isSecurity == STATE_FAILED) {
        iterator.remove();
      }
    }
  }

  void startChecks() {
    fileObserver.startWatching();

    final Map<String, Package> packages = ResWizard.INSTANCE.packages;
    // The counter is set to the package count before any check is submitted, so an early check
    // cannot reach zero too soon.
    pendingChecks = new AtomicInteger(packages.size());
    // With no packages nothing would ever count down, so the finish step starts at once.
    if (packages.size() == 0) {
      finishThread.start();
    }

    // A single-thread executor runs the checks one package at a time, off the calling thread.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        for (Package info : packages.values()) {
          checkPackage(info);
        }
      }
    });
  }

  /**
   * 校验info MD5是否正确
   *
   * @param info
   * @return
   */
  boolean checkPackage(Package info) {
    boolean ok = true;
    // Packages that were already decided are not hashed again, but they still count down
    // pendingChecks.
    if (info.isSecurity == STATE_PASSED) {
      Logger.info("QP>" + TAG, String.format("Check %s's MD5: Already checked (Success)", info.packageId));
    } else if (info.isSecurity == STATE_FAILED) {
      Logger.info("QP>" + TAG, String.format("Check %s's MD5: Already checked (Failure)", info.packageId));
      ok = false;
    } else if (info.isSecurity == STATE_UNCHECKED) {
      // Locking on the package and re-reading its state means two callers on the same package hash
      // the file only once.
      synchronized (info) {
        if (info.isSecurity == STATE_UNCHECKED) {
          ok = verifyFileMd5(ResWizard.INSTANCE.scanManager.getPackageFile(info.packageId),
              prefs.getString(info.packageId, null), TYPE_PACKAGE_FILE);
          if (ok) {
            Logger.info("QP>" + TAG, String.format("Check %s's MD5: Success", info.packageId));
            info.isSecurity = STATE_PASSED;
          } else {
            Logger.error("QP>" + TAG, String.format("Check %s's MD5: Failure", info.packageId));
            info.isSecurity = STATE_FAILED;
          }
        } else if (info.isSecurity == STATE_PASSED) {
          Logger.info("QP>" + TAG, String.format("Check %s's MD5: Already checked (Success2)", info.packageId));
        } else { // STATE_FAILED
          ok = false;
        }
      }
    } else {
      // Any unknown state value is treated as a failure.
      ok = false;
    }

    // The call that brings the count to zero starts the finish step.
    if (pendingChecks.decrementAndGet() == 0) {
      finishThread.start();
    }
    return ok;
  }

  public SharedPreferences getPrefs() {
    return prefs;
  }

  /**
   * 验证文件 md5 是否与解密后的数据一致
   *
   * @param file
   * @param encryptedMD5
   * @param type
   * @return
   */
  static boolean verifyFileMd5(File file, String encryptedMD5, int type) {
    StringBuilder log = new StringBuilder("CheckFileCorrect").append("(")
        .append(file == null ? "null" : file.getName())
        .append(")");
    // A null file, a missing file or an empty MD5 returns false without deleting anything.
    if (file == null) {
      Logger.error("QP>" + TAG, log.toString());
      return false;
    }
    if (!file.isFile()) {
      log.append(" File not found or is dic! Cannot verify ").append(file.getName());
      Logger.error("QP>" + TAG, log.toString());
      return false;
    }
    if (encryptedMD5 == null || encryptedMD5.length() == 0) {
      log.append(" encryptedMD5 is null while checking ").append(file.getName());
      Logger.error("QP>" + TAG, log.toString());
      return false;
    }

    // The stored value is Base64-decoded with default flags, decrypted, and read as a UTF-8 text
    // digest.
    byte[] decryptedMD5 = EncryptionUtil.md5Decrypt(Base64.decode(encryptedMD5, 0));
    String actual = new String(decryptedMD5, Charset.forName("UTF-8"));
    String expect = ResUtils.fileDigest(file);

    // check data
    if (!actual.equalsIgnoreCase(expect)) {
      String error = String.format("Check MD5 fail!file=%s, encryptedMD5=%s, decryptedMD5=%s, file MD5=%s",
          file.getName(),
          encryptedMD5,
          actual,
          expect);
      Logger.error("QP>" + TAG, error);
      Logger.persist("QPPackage", error);

      MonitorUtils.reportError(
          "localpackage",
          getFailureEvent(type),
          error);

      // A file that fails the check is deleted, so it cannot be used again.
      ResUtils.deleteFile(file, "Cannot delete fail checking file " + file.getName());
      return false;
    }

    return true;
  }

  /**
   * Unknown types give an empty event name.
   */
  static String getFailureEvent(int type) {
    String event = "";
    switch (type) {
      case TYPE_PACKAGE_FILE:
        event = "localpackage_packagefile_md5checkfailed";
        break;
      case TYPE_FULL:
        event = "localpackage_download_md5checkfailed_full";
        break;
      case TYPE_PATCH:
        event = "localpackage_download_md5checkfailed_patch";
        break;
    }
    return event;
  }
}
