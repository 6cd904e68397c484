/*
 * Reports device and build properties to the gid endpoint until a gid is known. start waits for
 * GidHelper.fetchGid, then runs a background loop that builds a GidParam every 30 seconds and
 * uploads it unless an upload is already in flight. The loop stops once GidHelper.getGid returns a
 * non-empty gid, which a successful response stores through saveGid. The last value of each
 * property is kept in the "device" SharedPreferences. A report made with a gid carries only the
 * changed fields, while one made without a gid carries them all.
 */
package com.evsafen.sdk.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bean.request.GidParam;
import com.evsafen.sdk.bean.response.GidResult;
import com.evsafen.sdk.crypto.CryptoHelper;
import com.evsafen.sdk.utils.DeviceIdProvider;
import com.evsafen.sdk.utils.DeviceInfoUtil;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceInfoHelper {

    private static final String TAG = "DeviceInfoHelper";

    private static final String DEVICE_MODEL_KEY = "device_model";
    private static final String DEVICE_VERSION_KEY = "device_version";
    private static final String ANDROID_ID_KEY = "android_id";
    private static final String IMEI_KEY = "imei";
    private static final String SERIAL_NUMBER_KEY = "serial_number";
    private static final String CORE_NUMBER_KEY = "core_number";
    private static final String WIFI_MAC_KEY = "wifi_mac";
    private static final String BLUETOOTH_MAC_KEY = "bluetooth_mac";
    private static final String DISPLAY_WIDTH_KEY = "display_width";
    private static final String DISPLAY_HEIGHT_KEY = "display_height";
    private static final String KERNEL_VERSION_KEY = "kernel_version";
    private static final String SENSORS_KEY = "sensors";
    private static final String BUILD_ID_KEY = "build_id";
    private static final String DISPLAY_KEY = "display";
    private static final String PRODUCT_KEY = "product";
    private static final String DEVICE_KEY = "device";
    private static final String BOARD_KEY = "board";
    private static final String MANUFACTURER_KEY = "manufacturer";
    private static final String BRAND_KEY = "brand";
    private static final String BOOTLOADER_KEY = "bootloader";
    private static final String HARDWARE_KEY = "hardware";
    private static final String SERIAL_KEY = "serial";
    private static final String ABI_KEY = "abi";
    private static final String INCREMENTAL_KEY = "incremental";
    private static final String BASE_OS_KEY = "base_os";
    private static final String SDK_VERSION_KEY = "sdk_version";
    private static final String FINGERPRINT_KEY = "fingerprint";

    /**
     * True while an upload is outstanding. The loop sets it with compareAndSet and every exit path
     * of upload clears it, so uploads from the loop never overlap and a round that finds it set
     * sends nothing.
     */
    private AtomicBoolean uploading;
    /**
     * Read and written without locking. Only the first call to start starts the loop.
     */
    private boolean started;
    private Context context;
    private SharedPreferences prefs;
    private CryptoHelper cryptoHelper;
    private GidHelper gidHelper;
    private static DeviceInfoHelper instance;

    /**
     * Endpoint chosen once, at class load, by GlobalEnv.isProduct().
     */
    private static final String GID_URL = GlobalEnv.isProduct() ?
            "https://stat.example/app/gid" : "http://stat-beta.example/app/gid";

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private DeviceInfoHelper(Context context) {
        this.context = context;
        this.gidHelper = GidHelper.getInstance(context);
        cryptoHelper = CryptoHelper.getInstance(this.context);
        // Holds the last collected value of each property under the *_KEY names; isChanged and
        // isListChanged compare against it.
        prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        uploading = new AtomicBoolean();
    }

    /**
     * The context matters only to the call that creates the instance; later calls return the same
     * object and ignore their argument.
     */
    public static DeviceInfoHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfoHelper.class) {
                if (instance == null) {
                    instance = new DeviceInfoHelper(context);
                }
            }
        }
        return instance;
    }

    public void start() {
        if (!started) {
            started = true;
            // fetchGid may call back at once on this thread or later from the persistent store's
            // callback, so the loop always gets its own thread.
            gidHelper.fetchGid(new GidHelper.GidCallback() {
                @Override
                public void onGid(String gid) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This is a do-while, so one round runs even when a gid is already
                                // known. That round sends only the changed fields with the gid,
                                // sleeps 30 seconds and then stops.
                                do {
                                    GidParam param = collectDeviceInfo();
                                    // If the previous request has not finished, this round's param
                                    // is dropped, although collectDeviceInfo has already written
                                    // its values to prefs.
                                    if (param != null && uploading.compareAndSet(false, true)) {
                                        upload(param);
                                    }
                                    // upload only enqueues the request, so the sleep begins
                                    // without waiting for the response.
                                    Thread.sleep(30000L); // 三十秒检测一次采集发送
                                } while (TextUtils.isEmpty(gidHelper.getGid()));
                            } catch (InterruptedException e) {
                                // Interruption ends the loop for good; started stays true, so
                                // start cannot restart it.
                                Logger.error(TAG, e.getMessage(), e);
                            }

                        }
                    }).start();
                }
            });

        }
    }

    /**
     * Builds the report and records the current values in prefs in one pass. Each property goes
     * through isChanged or isListChanged, which compares it with the stored value and stages the
     * new one in editor. The field is set when the value differs or when needUpload holds. The
     * method never returns null.
     */
    private GidParam collectDeviceInfo() {
        GidParam param = new GidParam();
        // The root flag ("1" or "0") and the device id are set on every report, with no change
        // check.
        param.isRoot = String.valueOf(DeviceInfoUtil.isRooted() ? 1 : 0);
        param.deviceId = DeviceIdProvider.getDeviceId();

        String gid = gidHelper.getGid();
        // With no gid known, needUpload forces every field into the report even if it matches
        // prefs. For example, if an earlier round stored all values but no gid came back,
        // everything is sent again.
        boolean needUpload = TextUtils.isEmpty(gid); // 第一次上报
        if (!TextUtils.isEmpty(gid)) {
            // With a gid, only the fields whose values differ from prefs are added below.
            param.gid = gid;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // isChanged must stay on the left of ||. It stages the value in editor, and if needUpload
        // came first, a true needUpload would short-circuit it and prefs would never get the
        // value.
        if (isChanged(DEVICE_MODEL_KEY, Build.MODEL, editor) || needUpload) {
            param.deviceModel = Build.MODEL;
        }
        if (isChanged(DEVICE_VERSION_KEY, Build.VERSION.RELEASE, editor) || needUpload) {
            param.deviceVersion = Build.VERSION.RELEASE;
        }
        String androidId = DeviceIdProvider.getAndroidId();
        if (isChanged(ANDROID_ID_KEY, androidId, editor) || needUpload) {
            param.androidId = androidId;
        }
        String imei = DeviceIdProvider.getImei();
        if (isChanged(IMEI_KEY, imei, editor) || needUpload) {
            param.imei = imei;
        }
        String serialNumber = DeviceIdProvider.getSerialNumber();
        if (isChanged(SERIAL_NUMBER_KEY, serialNumber, editor) || needUpload) {
            param.serialNumber = serialNumber;
        }
        int coreNumber = DeviceIdProvider.getCoreNumber();
        // Numbers are compared as their decimal strings; for example, 8 cores is stored as "8".
        if (isChanged(CORE_NUMBER_KEY, String.valueOf(coreNumber), editor) || needUpload) {
            param.coreNumber = coreNumber;
        }
        String wifiMac = DeviceIdProvider.getWifiMac();
        if (isChanged(WIFI_MAC_KEY, wifiMac, editor) || needUpload) {
            param.wifiMac = wifiMac;
        }
        String bluetoothMac = DeviceIdProvider.getBluetoothMac();
        if (isChanged(BLUETOOTH_MAC_KEY, bluetoothMac, editor) || needUpload) {
            param.bluetoothMac = bluetoothMac;
        }
        DisplayMetrics displayMetrics = DeviceIdProvider.getDisplayMetrics(context);
        // Without metrics, width, height and density stay unset and their prefs entries are
        // untouched.
        if (displayMetrics != null) {
            if (isChanged(DISPLAY_WIDTH_KEY, String.valueOf(displayMetrics.widthPixels), editor) || needUpload) {
                param.displayWidth = displayMetrics.widthPixels;
            }
            if (isChanged(DISPLAY_HEIGHT_KEY, String.valueOf(displayMetrics.heightPixels), editor) || needUpload) {
                param.displayHeight = displayMetrics.heightPixels;
            }
            // Density is set on every report without a change check and is never stored in prefs.
            param.displayDensity = displayMetrics.density;
        }
        String kernelVersion = DeviceIdProvider.getKernelVersion();
        if (isChanged(KERNEL_VERSION_KEY, kernelVersion, editor) || needUpload) {
            param.kernelVersion = kernelVersion;
        }
        List<String> sensors = DeviceIdProvider.getSensors();
        // Lists are compared as sets, so the same sensors in a new order do not count as a change.
        if (isListChanged(SENSORS_KEY, sensors, editor) || needUpload) {
            param.sensors = sensors;
        }
        if (isChanged(BUILD_ID_KEY, Build.ID, editor) || needUpload) {
            param.buildId = Build.ID;
        }
        if (isChanged(DISPLAY_KEY, Build.DISPLAY, editor) || needUpload) {
            param.display = Build.DISPLAY;
        }
        if (isChanged(PRODUCT_KEY, Build.PRODUCT, editor) || needUpload) {
            param.product = Build.PRODUCT;
        }
        if (isChanged(DEVICE_KEY, Build.DEVICE, editor) || needUpload) {
            param.device = Build.DEVICE;
        }
        if (isChanged(BOARD_KEY, Build.BOARD, editor) || needUpload) {
            param.board = Build.BOARD;
        }
        if (isChanged(MANUFACTURER_KEY, Build.MANUFACTURER, editor) || needUpload) {
            param.manufacturer = Build.MANUFACTURER;
        }
        if (isChanged(BRAND_KEY, Build.BRAND, editor) || needUpload) {
            param.brand = Build.BRAND;
        }
        if (isChanged(BOOTLOADER_KEY, Build.BOOTLOADER, editor) || needUpload) {
            param.bootloader = Build.BOOTLOADER;
        }
        if (isChanged(HARDWARE_KEY, Build.HARDWARE, editor) || needUpload) {
            param.hardware = Build.HARDWARE;
        }
        if (isChanged(SERIAL_KEY, Build.SERIAL, editor) || needUpload) {
            param.serial = Build.SERIAL;
        }
        List<String> abi = DeviceIdProvider.getAbis();
        if (isListChanged(ABI_KEY, abi, editor) || needUpload) {
            param.abi = abi;
        }
        if (isChanged(INCREMENTAL_KEY, Build.VERSION.INCREMENTAL, editor) || needUpload) {
            param.incremental = Build.VERSION.INCREMENTAL;
        }
        // BASE_OS exists from API 23 (M); on older releases it is never sent or stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isChanged(BASE_OS_KEY, Build.VERSION.BASE_OS, editor) || needUpload) {
                param.baseOS = Build.VERSION.BASE_OS;
            }
        }
        if (isChanged(SDK_VERSION_KEY, String.valueOf(Build.VERSION.SDK_INT), editor) || needUpload) {
            param.sdkVersion = Build.VERSION.SDK_INT;
        }
        if (isChanged(FINGERPRINT_KEY, Build.FINGERPRINT, editor) || needUpload) {
            param.fingerprint = Build.FINGERPRINT;
        }
        // apply writes asynchronously. The values count as stored from here on, before the upload
        // is even attempted, so the next round compares against them whatever the upload's result.
        editor.apply();
        return param;
    }

    /**
     * Serializes param and posts it asynchronously. The early exits clear uploading themselves and
     * both network callbacks clear it too, so the loop can send again in a later round.
     */
    private void upload(GidParam param) {
        try {
            String json = new ObjectMapper().writeValueAsString(param);
            if (TextUtils.isEmpty(json)) {
                uploading.set(false);
                return;
            }
            // The JSON travels as the form field "data" rather than as a JSON request body.
            FormBody body = new FormBody.Builder()
                    .add("data", json)
                    .build();
            Request request = new Request.Builder()
                    .url(GID_URL)
                    .post(body)
                    .build();
            // enqueue returns at once; the callbacks run later on OkHttp's dispatcher threads.
            HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uploading.set(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            // The body is read fully into a string. A read or parse exception
                            // leaves through the finally below.
                            String respData = response.body().string();
                            GidResult result = new ObjectMapper().readValue(respData, GidResult.class);
                            // Only a response with ret true and a non-empty gid leads to a save.
                            if (result != null && result.ret) {
                                GidResult.DeviceIdData data = result.data;
                                // GidHelper.saveGid sets pendingCallbacks to null, so once it has
                                // run this condition is false and no later gid from the network is
                                // saved here.
                                if (data != null && !TextUtils.isEmpty(data.gid) && GidHelper.pendingCallbacks != null) {
                                    gidHelper.saveGid(data.gid);
                                    Logger.debug(TAG, "from network save gid: " + data.gid);
                                }
                            }
                        }
                    } finally {
                        // Runs even when reading or parsing throws, so the response is released
                        // and the flag is cleared.
                        response.close();
                        uploading.set(false);
                    }
                }
            });
        } catch (JsonProcessingException e) {
            Logger.error(TAG, e.getMessage(), e);
            uploading.set(false);
        }
    }

    /**
     * Compares with the value stored under key; a different value is put into editor.
     */
    private boolean isChanged(String key, String value, SharedPreferences.Editor editor) {
        // TextUtils.equals treats two nulls as equal, so a value that is null now and was absent
        // before counts as unchanged. For example, stored "9" with current "10" returns true and
        // stages "10", while stored "10" with current "10" returns false.
        if (TextUtils.equals(prefs.getString(key, null), value)) {
            return false;
        }
        editor.putString(key, value);
        return true;
    }

    private boolean isListChanged(String key, List<String> list, SharedPreferences.Editor editor) {
        // Duplicates and order are dropped: ["a","b","a"] becomes {"a","b"}, which equals a stored
        // {"b","a"}. A null list stays null.
        Set<String> set = list == null ? null : new HashSet<>(list);
        if (isSameSet(prefs.getStringSet(key, null), set)) {
            return false;
        }
        editor.putStringSet(key, set);
        return true;
    }

    private boolean isSameSet(Set<String> set1, Set<String> set2) {
        // Identity covers the case where both are null; one null and one non-null set counts as
        // changed.
        if (set1 == set2) {
            return true;
        }
        return set1 != null && set2 != null && set1.equals(set2);
    }
}
