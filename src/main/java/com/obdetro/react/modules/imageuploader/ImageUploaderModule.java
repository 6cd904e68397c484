/*
 * Uploads local images to a URL as one multipart form POST for JavaScript. uploadImage and cancel
 * both post tasks to a single-worker executor, so they run one at a time in call order. An upload
 * task checks its arguments, copies params and headers, builds ImageItems, re-encodes each image
 * to a JPEG in the cache directory and enqueues the request on the shared OkHttp client.
 * mHttpCalls maps the caller's key to the call in flight so cancel can find it, and the entry is
 * removed when that call ends.
 */
package com.obdetro.react.modules.imageuploader;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.obdetro.react.common.exception.ErrorType;
import com.obdetro.react.devsupport.log.Lg;
import com.obdetro.react.utils.FileUriUtils;
import com.evsafen.sdk.utils.HttpClientHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImageUploaderModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ImageUploaderModule";
    private static final String KEY_URI = "uri";
    private static final String KEY_FILE_KEY = "fileKey";
    private static final String KEY_QUALITY = "quality";
    private static final String KEY_MAX_WIDTH = "maxWidth";
    private static final String KEY_MAX_HEIGHT = "maxHeight";

    /**
     * Core size 0, at most one thread and an unbounded queue: tasks run strictly one after
     * another, and the idle thread exits after 60 seconds.
     */
    private ThreadPoolExecutor mExecutor;
    /**
     * Concurrent because OkHttp callbacks remove entries on threads other than the executor's.
     */
    private Map<String, Call> mHttpCalls;

    public ImageUploaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mHttpCalls = new ConcurrentHashMap<>();
        mExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public String getName() {
        return "RNXImageUploader";
    }

    @ReactMethod
    public void uploadImage(final String key, final String url, final ReadableMap params, final ReadableMap header, final ReadableArray images, final Promise promise) {
        Runnable callUploadRunnable = new Runnable() {
            @Override
            public void run() {
                // Checks run inside the task, so even missing arguments are reported through the
                // promise rather than thrown to the caller.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(url)) {
                    promise.reject(ErrorType.PARAM_NULL.getCode(), "参数缺失");
                    return;
                }

                Map<String, String> paramsMap = new HashMap<>();
                if (params != null) {
                    ReadableMapKeySetIterator iterator = params.keySetIterator();
                    while (iterator.hasNextKey()) {
                        String readableKey = String.valueOf(iterator.nextKey());
                        paramsMap.put(readableKey, params.getString(readableKey));
                    }
                }
                Map<String, String> headerMap = new HashMap<>();
                if (header != null) {
                    ReadableMapKeySetIterator iterator = header.keySetIterator();
                    while (iterator.hasNextKey()) {
                        String readableKey = String.valueOf(iterator.nextKey());
                        headerMap.put(readableKey, header.getString(readableKey));
                    }
                }

                List<ImageItem> imageList = new ArrayList<>();
                if (images != null) {
                    int imageCount = images.size();
                    for (int i = 0; i < imageCount; i++) {
                        // The default field name uses the index in the input array, so skipped
                        // entries leave gaps: for [valid, invalid, valid] the fields are file0 and
                        // file2. Invalid entries are dropped silently instead of rejecting the
                        // upload.
                        ImageItem item = getImageItem(images.getMap(i), "file" + i);
                        if (item != null) {
                            imageList.add(item);
                        }
                    }
                }
                upload(key, promise, url, paramsMap, headerMap, imageList);
            }
        };
        // Returns at once; the promise is settled later on the executor thread or in the OkHttp
        // callback.
        mExecutor.submit(callUploadRunnable);
    }

    @ReactMethod
    public void cancel(final String key, final Promise promise) {
        Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                // Because cancel shares the executor, a cancel made after uploadImage runs after
                // that upload's task has stored its call. A key with no stored call, whether
                // unknown, already finished or rejected before sending, is rejected with
                // PARAM_INVALID.
                Call call = mHttpCalls.get(key);
                if (call == null) {
                    promise.reject(ErrorType.PARAM_INVALID.getCode(), "参数错误");
                    return;
                }
                // OkHttp reports the cancelled call to the upload's onFailure, which deletes its
                // JPEGs and rejects the upload's own promise.
                call.cancel();
                mHttpCalls.remove(key);
                promise.resolve(null);
            }
        };
        mExecutor.submit(cancelRunnable);
    }

    /**
     * Text parts come first in HashMap iteration order, followed by one file part per image;
     * decoding and encoding run on the executor thread, not the JavaScript caller's.
     */
    private void upload(final String key, final Promise promise, String url, Map<String, String> params, Map<String, String> header, List<ImageItem> images) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if (params != null && params.size() > 0) {
            for (String mapKey : params.keySet()) {
                builder.addFormDataPart(mapKey, params.get(mapKey));
            }
        }
        // One image that fails to process rejects the whole upload before any request is sent.
        // The JPEGs made for this upload are deleted once it ends.
        final List<File> imageFiles = new ArrayList<>();
        for (ImageItem item : images) {
            File imageFile = processPicture(item.path, item.maxWidth, item.maxHeight, item.quality);
            if (imageFile == null) {
                for (File file : imageFiles) file.delete();
                promise.reject(ErrorType.EXCEPTION.getCode(), "图片处理失败");
                return;
            }
            imageFiles.add(imageFile);
            //构建body
            builder.addFormDataPart(item.fileKey,
                    "upload-" + FileUriUtils.getFileName(item.path),
                    RequestBody.create(MediaType.parse("image/*"), imageFile));
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(header))
                .post(builder.build())
                .build();

        Call call = HttpClientHolder.getClient().newCall(request);
        // A second upload with a key still in flight replaces the first entry, so cancel then
        // reaches only the newer call.
        mHttpCalls.put(key, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHttpCalls.remove(key);
                for (File file : imageFiles) file.delete();
                promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), "网络错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mHttpCalls.remove(key);
                for (File file : imageFiles) file.delete();
                // A 2xx response resolves with the body as a string; any other status rejects
                // without the body.
                if (response.isSuccessful()) promise.resolve(response.body().string());
                else
                    promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), "图片上传失败");
            }
        });
    }

    private ImageItem getImageItem(ReadableMap imageMap, String defaultFileKey) {
        // Returns null for a missing map, a missing uri, or a uri FileUriUtils cannot turn into a
        // path; the caller skips such entries.
        if (imageMap == null) return null;
        if (!imageMap.hasKey(KEY_URI)) return null;

        String imagePath = FileUriUtils.getPath(getReactApplicationContext(), imageMap.getString(KEY_URI));
        if (TextUtils.isEmpty(imagePath)) return null;

        ImageItem item = new ImageItem();
        item.path = imagePath;
        // fileKey, when given, replaces the positional default as the form field name.
        item.fileKey = imageMap.hasKey(KEY_FILE_KEY) ? imageMap.getString(KEY_FILE_KEY) : defaultFileKey;

        if (imageMap.hasKey(KEY_QUALITY)) {
            item.quality = imageMap.getInt(KEY_QUALITY);
            // Out-of-range values drop the image rather than being clamped: quality 0 or 101 gives
            // null, and an absent quality means 100.
            if (item.quality <= 0 || item.quality > 100) return null;
        } else {
            item.quality = 100;
        }
        if (imageMap.hasKey(KEY_MAX_WIDTH)) {
            item.maxWidth = imageMap.getInt(KEY_MAX_WIDTH);
            if (item.maxWidth < 1) return null;
        } else {
            // -1 marks an absent limit and is passed unchanged to decodeSampledBitmap; a given
            // limit below 1 drops the image, as for maxHeight below.
            item.maxWidth = -1;
        }

        if (imageMap.hasKey(KEY_MAX_HEIGHT)) {
            item.maxHeight = imageMap.getInt(KEY_MAX_HEIGHT);
            if (item.maxHeight < 1) return null;
        } else {
            item.maxHeight = -1;
        }
        return item;
    }

    /**
     * 图片处理
     */
    private File processPicture(String filePath, int maxWidth, int maxHeight, int quality) {
        File file = null;
        FileOutputStream fileOutputStream = null;
        Bitmap sampledBitmap = null;
        Bitmap rotatedBitmap = null;
        try {
            sampledBitmap = FileUriUtils.decodeSampledBitmap(filePath, maxWidth, maxHeight);
            rotatedBitmap = FileUriUtils.rotateBitmap(sampledBitmap, FileUriUtils.readPictureDegree(filePath));
            if (rotatedBitmap == null) return null;

            // Output is always JPEG in a new file of the cache dir, so images with the same source
            // name keep their own content; the part is still named "upload-" plus the source name.
            file = File.createTempFile("upload-", ".jpg", getReactApplicationContext().getCacheDir());
            fileOutputStream = new FileOutputStream(file);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
        } catch (IOException e) {
            Lg.e(TAG, "process image error", e);
        } finally {
            // Both bitmaps are recycled here whether or not writing succeeded, since only the file
            // is returned.
            if (sampledBitmap != null)
                sampledBitmap.recycle();
            if (rotatedBitmap != null)
                rotatedBitmap.recycle();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    //don't care
                }
            }
        }
        return file;
    }
}
