/*
 * Lets an OkHttp client resume downloads into files in the app's external cache directory.
 * Requests without PARTIAL_HEADER pass through unchanged. Marked requests are executed through
 * this interceptor's own client, with a Range header starting at the size of a cache file named
 * after the MD5 of the URL, plus the FILE_NAME_HEADER value if given. The received bytes are
 * appended to or written into that file, and the caller gets a 200 response whose body reads the
 * whole file. Calls marked with CAN_STOP_HEADER are kept in a static list so cancelAllCalls can
 * cancel them together.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * 一个用于断点续传下载文件的拦截器
 */
public class PartialInterceptor implements Interceptor {

    /**
     * Only the presence of PARTIAL_HEADER and CAN_STOP_HEADER is checked; CLEAR_TIMES_HEADER
     * carries an age in ms, and FILE_NAME_HEADER's value is appended to the cache file name.
     */
    public static final String PARTIAL_HEADER = "is-partical";
    public static final String CAN_STOP_HEADER = "is-can-stop";
    public static final String CLEAR_TIMES_HEADER = "clear_need_times";
    public static final String FILE_NAME_HEADER = "fileName";

    private static final Object callLock = new Object();
    /**
     * Shared by every instance; calls are only ever added here, and cancelAllCalls clears them all
     * at once.
     */
    private static List<Call> activeCalls = new ArrayList<Call>();

    public static final String TAG = "PartialInterceptor";
    private final File cacheDir;
    /**
     * Partial requests run on this client instead of chain.proceed, so the interceptors after this
     * one in the calling chain do not see them.
     */
    private OkHttpClient client;


    public PartialInterceptor(Context context) {
        this.cacheDir = context.getExternalCacheDir();
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public PartialInterceptor(Context context, OkHttpClient client) {
        cacheDir = context.getExternalCacheDir();
        this.client = client;
    }

    /**
     * Deletes stale cache files at construction; deleteTimeLimit is in ms and is compared against
     * the age since lastModified.
     */
    public PartialInterceptor(Context context, long deleteTimeLimit) {
        this.cacheDir = context.getExternalCacheDir();
        this.client = new OkHttpClient();
        // 删除超过 deleteTimeLimit 未修改的文件缓存
        deleteStaleFiles(deleteTimeLimit);
    }

    private static void trackCall(Call call) {
        Logger.record(TAG,"添加一个下载流");
        synchronized (callLock) {
            activeCalls.add(call);
        }
    }

    public static void cancelAllCalls() {
        Logger.record(TAG,"关闭下载流" +activeCalls.size());
        synchronized (PartialInterceptor.callLock) {
            for (Call call: activeCalls) {
                call.cancel();
            }

            activeCalls.clear();
        }
    }

    /**
     * Deletes any cache file whose last change is at least deleteTimeLimit ms old; for example, a
     * limit of 86400000 removes files untouched for a day.
     */
    private void deleteStaleFiles(long deleteTimeLimit) {
        Logger.record(TAG,"time = "+deleteTimeLimit);
        File files[] = cacheDir.listFiles();
        long curTime = System.currentTimeMillis();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            long lastModified = file.lastModified();
            if ((curTime - lastModified) >= deleteTimeLimit) {
                boolean res = file.delete();
                Logger.record(TAG, "长时间文件没有修改进行删除"
                        + "fileName:" + file.getName()
                        + "curTime:" + curTime
                        + " lastModified:" + lastModified
                        + "结果:" + res);
            }
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        if(request.headers().get(PARTIAL_HEADER)==null){
            return chain.proceed(request);
        }

        Logger.record(TAG,"request.headers().get(PARTICAL_CLEAR_NEED_TIMES)"+request.headers().get(CLEAR_TIMES_HEADER));

        if(request.headers().get(CLEAR_TIMES_HEADER)!=null){
            // The header value is parsed as an int number of ms; a non-numeric value throws
            // NumberFormatException out of intercept.
            deleteStaleFiles(Integer.parseInt(request.headers().get(CLEAR_TIMES_HEADER)));
        }

        HttpUrl url = request.url();
        String downLoadUrl = url.toString();

        // Naming the file by the URL's MD5 lets a repeat request for the same URL find its partial
        // file.
        String md5 = Md5Utils.md5(downLoadUrl);

        String parFileName= request.headers().get(FILE_NAME_HEADER);

        Logger.record(TAG,"parFileName"+parFileName);

        String saveFileName;
        if(parFileName!=null){
            saveFileName=md5+"_"+parFileName;

            //删除与请求文件名一致，但名称不以当前md5开头的旧缓存文件
            File[] cacheFiles=cacheDir.listFiles();
            for(File file:cacheFiles){
                String temp=file.getName();
                // A file with the same name suffix but a different MD5 prefix belongs to another
                // URL for that name, so it is deleted before this download.
                if (temp.endsWith(parFileName) && !temp.startsWith(md5)){
                    boolean res=file.delete();
                    Logger.record(TAG,"文件删除结果"+res+" fileName:"+temp);
                }
            }

        }else {
            saveFileName=md5;
        }

        File cacheFile = new File(cacheDir, saveFileName);

        // Any existing file counts as a partial download, and its length is the resume offset; for
        // example, 1024 stored bytes give Range: bytes=1024-.
        final boolean downLoaded = cacheFile.isFile();
        Request partialRequest = request;
        if (downLoaded) {
            // Local file hits, continue download.
            partialRequest = request.newBuilder().addHeader("Range", "bytes=" + cacheFile.length() + "-")
                    .build();
            Logger.info(TAG, "Hit file. length= " + cacheFile.length());
        }
        // synchronously send an http request.
        Call call = client.newCall(partialRequest);

        if(request.headers().get(CAN_STOP_HEADER)!=null){
            trackCall(call);
        }
        Response response = call.execute();


        // On a non-2xx status the cache file is deleted and the server response is returned,
        // except in the retry case below.
        if (!response.isSuccessful()) {
            if (response.code() == 416) {
                Logger.e(TAG, "Range not satisfiable! "
                        + "Local file length=" + cacheFile.length()
                        + " Remote file range = " + response.header("Context-Range"));
            }
            cacheFile.delete();
            if (response.code() == 416 && downLoaded && !cacheFile.isFile()) {
                // The stored part does not fit the remote file (it may already be all of it), so
                // this request starts again from zero.
                response.close();
                return intercept(chain);
            }
            return response;
        }

        BufferedSink sink = null;
        ResponseBody body = null;
        try {
            body = response.body();
            // Appends only to a 206, so the new bytes follow the stored part; a 200 carries the
            // whole file, which replaces it.
            sink = Okio.buffer(Okio.sink(new FileOutputStream(cacheFile, response.code() == 206)));
            sink.writeAll(body.source());
            sink.flush();
            String mimeType = response.header("Content-Type");
            // Without a Content-Type, the file just written is deleted and the server response is
            // returned.
            if (TextUtils.isEmpty(mimeType)) {
                Logger.e(TAG, "Response do not have a response content type: "
                        + downLoadUrl);
                cacheFile.delete();
                return response;
            }
            final PartialResponseBody partialResponseBody = PartialResponseBody.create(
                    MediaType.parse(mimeType), cacheFile.length(),
                    Okio.buffer(Okio.source(cacheFile)));
            partialResponseBody.setFileName(cacheFile.getName());
            Logger.info(TAG, mimeType + cacheFile.length());
            // Success always reaches the caller as a 200 built on the original request, carrying
            // the file's full length and content, whether the server answered 200 or 206.
            return new Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .body(partialResponseBody)
                    .code(200)
                    .message("OK")
                    .build();
        }catch (Exception e) {
            Logger.e(TAG, "Exception while writing data", e);
            // Write failures surface as PartialException, an IOException, so OkHttp callers handle
            // them as I/O errors.
            throw new PartialException(e);
        } finally {
            // Closing in finally releases the file and the network body on every path, including
            // the early return above.
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {}
            }
            if (body != null) {
                try {
                    body.close();
                } catch (Exception e) {}
            }
        }
    }

    class PartialException extends IOException {

        PartialException(Exception ex) {
            super(ex.getMessage(), ex.getCause());
        }
    }

}
