/*
 * Runs the package update cycle for ResWizard. checkForUpdate posts the versions of the packages
 * in use to the channel, and handleUpdateInfo stores the answer, reports it to every
 * PackageEventCallback and downloads each listed package. Each package comes whole or as a patch
 * applied to the current file, and its MD5 is then checked. A verified download waits in
 * localPackages until replace swaps its file and resources into ResWizard under ResWizard.LOCK and
 * moves it to pendingPackages. A check needs state to be 0 and a set channel, and the maps are
 * shared between the caller's thread and OkHttp's.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.text.TextUtils;

import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;
import com.obdetro.reswizard.core.model.UpdateInfo;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Asks the update channel for newer packages, downloads each one whole or as a patch of the
 * package in use, verifies it and puts it in use, and tells the PackageEventCallbacks each step.
 */
public class PackageUpdateManager {
    public static final String TAG = "PackageUpdateManager";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Eager singleton, built at class load, so getInstance needs no locking.
     */
    private static final PackageUpdateManager INSTANCE = new PackageUpdateManager();

    /**
     * The update channel's URL.
     */
    public static String channel;
    /**
     * Becomes 0 once the package files are verified; no check runs before.
     */
    public static AtomicInteger state = new AtomicInteger(-1);

    /**
     * Copy-on-write, so callbacks can be added while network threads iterate over them for
     * notifications.
     */
    private final List<PackageEventCallback> callbacks = new CopyOnWriteArrayList<>();
    /** Downloaded and verified, waiting to be put in use. */
    private final Map<String, Package> localPackages = new ConcurrentHashMap<>();
    /** Downloads that were put in use. */
    private final Map<String, Package> pendingPackages = new ConcurrentHashMap<>();
    /** The channel's last package list. */
    private final Map<String, Package> allPackages = new ConcurrentHashMap<>();
    /**
     * Set by the compareAndSet in checkForUpdate and cleared on every exit path of a check, so at
     * most one check runs at a time.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Volatile, because it is written on the OkHttp callback thread and read by getServerUrl on
     * any thread.
     */
    private volatile String updateResponse;
    private boolean autoUpdate;

    private PackageUpdateManager() {
    }

    public static PackageUpdateManager getInstance() {
        return INSTANCE;
    }

    /**
     * With autoUpdate a verified download is put in use at once; otherwise only when every
     * callback's shouldReplace agrees.
     */
    void init(Context context, List<PackageEventCallback> listeners, boolean autoUpdate) {
        // Each call appends, so calling init twice registers the same listeners twice.
        callbacks.addAll(listeners);
        this.autoUpdate = autoUpdate;
    }

    public void addPackageEventCallback(PackageEventCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Sends the versions of the packages in use to the channel, then downloads what it lists. A
     * check that starts while another runs, or before the packages are verified, is skipped.
     */
    public void checkForUpdate() {
        // state is tested before the compareAndSet, so a check rejected for state never takes the
        // flag and can never leave it stuck at true.
        if (state.get() != 0 || !checking.compareAndSet(false, true)) {
            return;
        }
        Request request;
        try {
            request = new Request.Builder().url(channel).post(RequestBody.create(JSON, requestBody())).build();
        } catch (JSONException | IllegalArgumentException e) {
            checking.set(false);
            notifyError(e.toString());
            return;
        }
        // enqueue runs the callbacks below on OkHttp's dispatcher thread, not on the caller's.
        HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                checking.set(false);
                notifyError(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status check; the finally block closes the
                    // response in every case.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        notifyError("response code = " + response.code());
                    } else {
                        // handleUpdateInfo also performs every download synchronously, so checking
                        // stays true until all of them finish and no second check can overlap
                        // them.
                        handleUpdateInfo(body);
                    }
                } catch (IOException e) {
                    // This also catches Jackson parse errors, since they extend IOException.
                    notifyError(e.toString());
                } finally {
                    response.close();
                    checking.set(false);
                }
            }
        });
    }

    /**
     * Example body: {"appKey":…,"appSecret":…,<value of
     * uidKey>:serverHost,"packages":[{"packageId":"a","version":3}]}. The package list is read
     * under LOCK so that replace cannot change it midway.
     */
    private String requestBody() throws JSONException {
        ResWizard wizard = ResWizard.getInstance();
        JSONArray packages = new JSONArray();
        synchronized (ResWizard.LOCK) {
            for (Package p : wizard.packages.values()) {
                packages.put(new JSONObject().put("packageId", p.packageId).put("version", p.version));
            }
        }
        return new JSONObject().put("appKey", wizard.appKey).put("appSecret", wizard.appSecret)
                .put(wizard.uidKey, wizard.serverHost).put("packages", packages).toString();
    }

    private void handleUpdateInfo(String json) throws IOException {
        UpdateInfo info = JsonMapperHolder.getMapper().readValue(json, UpdateInfo.class);
        // A non-zero status or a missing data block counts as an error and leaves updateResponse
        // unchanged.
        if (info.status != 0 || info.data == null) {
            notifyError("status = " + info.status + ", msg = " + info.msg);
            return;
        }
        updateResponse = json;
        // A missing list is treated as empty, so callbacks still get onPackagesChanged, with no
        // updates.
        List<Package> updates = info.data.packageUpdateInfo == null
                ? Collections.<Package>emptyList() : info.data.packageUpdateInfo;
        Collection<Package> current;
        synchronized (ResWizard.LOCK) {
            // The callbacks get a snapshot copied under the lock, not the live map that replace
            // changes.
            current = new ArrayList<>(ResWizard.getInstance().packages.values());
        }
        // Entries are only added or overwritten here; packages from earlier answers stay until
        // reset.
        for (Package p : updates) {
            allPackages.put(p.packageId, p);
        }
        for (PackageEventCallback callback : callbacks) {
            callback.onPackagesChanged(current, updates, json);
        }
        // Downloads run one after another on this thread; a failed one is reported and the loop
        // goes on.
        for (Package p : updates) {
            download(p);
        }
    }

    private void download(final Package p) {
        ResWizard wizard = ResWizard.getInstance();
        File file = wizard.scanManager.getPackageFile(p.packageId);
        File target = wizard.scanManager.getPackageFile(p.packageId + ".tmp");
        // Patching needs both a patchUrl and an existing package file. Example for id "shop": the
        // patch goes to shop.patch.tmp, is merged with shop into shop.tmp, and otherwise the whole
        // package goes straight to shop.tmp.
        boolean patch = !TextUtils.isEmpty(p.patchUrl) && file.isFile();
        File download = patch ? wizard.scanManager.getPackageFile(p.packageId + ".patch.tmp") : target;
        Request request = new Request.Builder().url(patch ? p.patchUrl : p.url).build();
        try (Response response = HttpClientHolder.getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("response code = " + response.code());
            }
            // The declared p.length describes the full package, so a patch falls back to
            // Content-Length, which may be -1 when the server does not send it.
            long total = p.length > 0 && !patch ? p.length : response.body().contentLength();
            ProgressResponseBody body = new ProgressResponseBody(response.body(),
                    new ProgressResponseBody.ProgressListener() {
                        @Override
                        public void onProgress(long progress, long total) {
                            for (PackageEventCallback callback : callbacks) {
                                callback.onProgress(p, progress, total);
                            }
                        }
                    }, total);
            // The sink is closed before patching, so the patch tool reads a complete file.
            try (BufferedSink sink = Okio.buffer(Okio.sink(download))) {
                sink.writeAll(body.source());
            }
            if (patch) {
                // A null result means the merge succeeded, and any other value is the error text.
                String error = NativeUtils.patchPackage(file.getAbsolutePath(), download.getAbsolutePath(),
                        target.getAbsolutePath());
                // The patch file is removed whether or not the merge worked.
                download.delete();
                if (error != null) {
                    throw new IOException(error);
                }
            }
            // The MD5 is checked on the final .tmp file in both modes; only the type tells the
            // verifier which path produced it.
            if (!PackageSecurityManager.verifyFileMd5(target, p.md5,
                    patch ? PackageSecurityManager.TYPE_PATCH : PackageSecurityManager.TYPE_FULL)) {
                throw new IOException("MD5 check failed");
            }
        } catch (IOException e) {
            Logger.error("QP>" + TAG, "Download " + p.fingerPrint() + " failed: " + e);
            // On a full download both names point at the same file, so the second delete is a
            // no-op.
            target.delete();
            download.delete();
            for (PackageEventCallback callback : callbacks) {
                callback.onPackageError(p, e.getMessage());
            }
            return;
        }
        // commit writes the expected MD5 synchronously before the package is marked as waiting.
        wizard.verifier.getPrefs().edit().putString(p.packageId, p.md5).commit();
        localPackages.put(p.packageId, p);
        boolean replace = true;
        if (!autoUpdate) {
            Package current = wizard.getPackage(p.packageId);
            for (PackageEventCallback callback : callbacks) {
                // &= does not short-circuit, so every callback's shouldReplace is called even
                // after one returns false.
                replace &= callback.shouldReplace(current, p);
            }
        }
        // onPackageReady fires only when replacement is declined or fails; a successful replace
        // reports onPackageRemoved instead.
        if (!replace || !replace(p.packageId)) {
            for (PackageEventCallback callback : callbacks) {
                callback.onPackageReady(p);
            }
        }
    }

    /**
     * Puts the waiting download of {@code packageId} in use: its file replaces the package file
     * and its resources replace the package's in the index.
     */
    private boolean replace(String packageId) {
        ResWizard wizard = ResWizard.getInstance();
        File tmp = wizard.scanManager.getPackageFile(packageId + ".tmp");
        // The waiting entry is removed first, so a second call for the same id returns false even
        // if the .tmp file remains.
        if (localPackages.remove(packageId) == null || !tmp.isFile()) {
            return false;
        }
        Package old;
        Package loaded;
        // The rename, the removal of old resources, the reload and the map update share one lock
        // hold, so readers holding LOCK never see a half-swapped package.
        synchronized (ResWizard.LOCK) {
            ResUtils.renameFile(tmp, wizard.scanManager.getPackageFile(packageId),
                    "replace(): Cannot rename " + tmp.getName());
            Iterator<Resource> it = wizard.resources.values().iterator();
            while (it.hasNext()) {
                // Comparing packageId against hybridID, and not the reverse, keeps resources
                // without a hybridID from throwing.
                if (packageId.equals(it.next().hybridID)) {
                    it.remove();
                }
            }
            loaded = wizard.scanManager.loadPackageFile(wizard.resources, packageId);
            if (loaded == null) {
                // Returning here leaves packages and pendingPackages unchanged and notifies no
                // callback.
                return false;
            }
            // Marked as passed without a new check, because only MD5-verified downloads reach
            // localPackages.
            loaded.isSecurity = PackageSecurityManager.STATE_PASSED;
            old = wizard.packages.put(packageId, loaded);
        }
        pendingPackages.put(packageId, loaded);
        for (PackageEventCallback callback : callbacks) {
            // Callbacks get the previous package when one was registered, else the newly loaded
            // one.
            callback.onPackageRemoved(old != null ? old : loaded);
        }
        return true;
    }

    /**
     * Logs the message and reports it to every callback; it runs on either the caller's thread or
     * OkHttp's, depending on where the check failed.
     */
    private void notifyError(String message) {
        Logger.error("QP>" + TAG, "Update check failed: " + message);
        for (PackageEventCallback callback : callbacks) {
            callback.onError(message);
        }
    }

    public Package getLocalPackage(String packageId) {
        return localPackages.get(packageId);
    }

    public Package getPendingPackage(String packageId) {
        return pendingPackages.get(packageId);
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see later answers.
     */
    public Map<String, Package> getAllPackages() {
        return allPackages;
    }

    /**
     * The channel's last answer, as JSON.
     */
    public String getServerUrl() {
        return updateResponse;
    }

    /**
     * Puts the waiting download of {@code packageId} in use; false when none waits.
     */
    public boolean isPackageAvailable(String packageId) {
        // Despite the name, this performs the replacement when a download is waiting.
        return replace(packageId);
    }

    /**
     * Callbacks, the checking flag, state and any .tmp files are left as they are.
     */
    public void reset() {
        localPackages.clear();
        pendingPackages.clear();
        allPackages.clear();
        updateResponse = null;
    }
}
