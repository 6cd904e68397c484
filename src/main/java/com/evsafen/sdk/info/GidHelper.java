/*
 * Keeps the gid in three places: a volatile static cache, an encrypted file named gid in the app's
 * external files directory, and a PersistentValue named gid. getGid and fetchGid fill the cache
 * from the file first and then from the store. saveGid updates all three and, on its first call,
 * runs the callbacks queued by whenReady. syncGidToStore copies the file's gid into the store in
 * the background when the two differ.
 */
package com.evsafen.sdk.info;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evsafen.sdk.crypto.CryptoHelper;
import com.evsafen.sdk.utils.PersistentValue;
import com.evsafen.sdk.utils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 存取gid的帮助类，gid保存在应用外部存储文件中，加密存储。
 */
public class GidHelper {

    private static final String TAG = "GidHelper";
    private static GidHelper instance;
    /**
     * Shared by all callers; volatile, so a gid saved on one thread is seen by getGid on others.
     * Every check treats null and "" alike as no gid.
     */
    private static volatile String cachedGid = null;
    /**
     * Guards the handoff between whenReady and saveGid: the queueing and draining of
     * pendingCallbacks and saveGid's write of cachedGid all happen under it.
     */
    private static final byte[] lock = new byte[1];

    private Context context;
    /**
     * Second copy of the gid, read only when the file yields nothing.
     */
    private PersistentValue<String> store = new PersistentValue<>("gid", String.class);

    /**
     * Holds the callbacks queued by whenReady until the first saveGid, which runs them and sets
     * this to null. DeviceInfoHelper checks that null before saving a gid.
     */
    public static List<GidCallback> pendingCallbacks = new ArrayList<>(5);

    private GidHelper(Context context) {
        this.context = context;
    }

    public static GidHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (GidHelper.class) {
                if (instance == null) {
                    instance = new GidHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static String getCachedGid() {
        return cachedGid;
    }

    /**
     * Returns the cache when it is non-empty. Otherwise it reads the file and, if that is empty,
     * the store synchronously on the caller's thread. An empty result is cached too, so the next
     * call reads again.
     */
    public String getGid() {
        if (!TextUtils.isEmpty(cachedGid)) {
            return cachedGid;
        }
        cachedGid = loadLocalGid();
        if (TextUtils.isEmpty(cachedGid)) {
            // 从通用存储中获取gid
            cachedGid = store.get();
        }

        return cachedGid;
    }

    /**
     * Follows the same lookup order as getGid, but reads the store with getAsync, so callback may
     * run now or later from the store's callback. When the store has nothing either, callback
     * still runs, with the empty value left in the cache.
     */
    public void fetchGid(final GidCallback callback) {
        if (!TextUtils.isEmpty(cachedGid)) {
            callback.onGid(cachedGid);
        } else {
            cachedGid = loadLocalGid();
            if (TextUtils.isEmpty(cachedGid)) {
                // 从通用存储中获取gid
                store.getAsync(new PersistentValue.Callback<String>() {
                    @Override
                    public void onValue(String value) {
                        if (!TextUtils.isEmpty(value)) {
                            cachedGid = value;
                        }
                        callback.onGid(cachedGid);
                    }
                });
            } else {
                callback.onGid(cachedGid);
            }
        }
    }

    /**
     * The second check under lock matters: saveGid sets cachedGid and drains the queue inside the
     * same lock, so a callback cannot be queued after the queue has been drained.
     */
    public void whenReady(GidCallback callback) {
        if (!TextUtils.isEmpty(cachedGid)) {
            callback.onGid(cachedGid);
        } else {
            synchronized (lock) {
                if (TextUtils.isEmpty(cachedGid)) {
                    pendingCallbacks.add(callback);
                } else {
                    callback.onGid(cachedGid);
                }
            }
        }
    }

    /**
     * Null or empty gids are rejected with false. Otherwise the method sets the cache and runs the
     * queued callbacks on the caller's thread while holding lock, then writes the store and the
     * encrypted file. The returned value reflects only the file write.
     */
    public boolean saveGid(String gid) {
        if (TextUtils.isEmpty(gid)) {
            return false;
        }

        synchronized (lock) {
            cachedGid = gid;
            // Null after the first save, when the waiters have been called.
            if (pendingCallbacks != null) {
                for (GidCallback callback : pendingCallbacks) {
                    callback.onGid(cachedGid);
                }
            }
            pendingCallbacks = null;
        }

        // sync to preferences
        store.save(gid);

        // write to file
        return writeLocalGid(gid);
    }

    /**
     * The file is never updated from the store; only a non-empty file value that differs from the
     * store is copied across.
     */
    public void syncGidToStore() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String gidLocal = loadLocalGid();
                String gidStored = store.get();
                if (!TextUtils.isEmpty(gidLocal) && !gidLocal.equals(gidStored)) {
                    store.save(gidLocal);
                }
                return null;
            }
        }.execute();
    }

    private String loadLocalGid() {
        File localGidFile = localGidFile();
        String gid = readGidFile(localGidFile);
        Logger.debug(TAG, "from local get gid:" + gid);
        return gid;
    }

    private boolean writeLocalGid(String gid) {
        return writeGidFile(localGidFile(), gid);
    }

    private void saveToStore(String gid) {
        store.save(gid);
    }

    /**
     * Returns the decrypted file content, or "" when the file is empty, missing or unreadable.
     */
    private String readGidFile(File gidFile) {
        BufferedSource bufferedSource = null;
        try {
            bufferedSource = Okio.buffer(Okio.source(gidFile));
            String read = bufferedSource.readUtf8();
            if (TextUtils.isEmpty(read)) {
                return "";
            }
            CryptoHelper cryptoHelper = CryptoHelper.getInstance(context);
            return cryptoHelper.decrypt(read);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found", e);
        } catch (IOException e) {
            Logger.error(TAG, "exception", e);
        } finally {
            closeQuietly(bufferedSource);
        }
        return "";
    }

    /**
     * Encrypts first and writes nothing when that yields an empty string. Okio.sink replaces the
     * file's previous content.
     */
    private boolean writeGidFile(File gidFile, String gid) {
        CryptoHelper cryptoHelper = CryptoHelper.getInstance(context);
        String encrypted = cryptoHelper.encrypt(gid);
        boolean result = false;
        if (!TextUtils.isEmpty(encrypted)) {
            BufferedSink bufferedSink = null;
            try {
                bufferedSink = Okio.buffer(Okio.sink(gidFile));
                bufferedSink.writeUtf8(encrypted);
                result = true;
            } catch (FileNotFoundException e) {
                Logger.error(TAG, "file not found", e);
            } catch (IOException e) {
                Logger.error(TAG, "exception", e);
            } finally {
                closeQuietly(bufferedSink);
            }
        }
        return result;
    }

    /**
     * Creates an empty file when none exists, so a first read gets "" instead of a
     * FileNotFoundException.
     */
    private File localGidFile() {
        File rootDir = context.getExternalFilesDir(null);
        File gidFile = new File(rootDir, "gid");
        if (!gidFile.exists()) {
            try {
                gidFile.createNewFile();
            } catch (IOException e) {
                Logger.error(TAG, "create file error", e);
            }
        }
        return gidFile;
    }

    /**
     * Skips null entries and swallows close failures, so a finally block that calls it cannot
     * throw from here.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable closeable : closeables) {
                if (closeable == null) {
                    continue;
                }
                try {
                    closeable.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public interface GidCallback {
        void onGid(String gid);
    }

}
