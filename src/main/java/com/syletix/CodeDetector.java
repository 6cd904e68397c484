/*
 * Finds and decodes codes in images through native libraries and returns each hit as a
 * DecodeCodeInfo. Loading the class loads the libraries once. Camera frames go through the
 * singleton's instance methods, while a still image gets a temporary detector that is built, used
 * and released inside one static call. Decoding and releaseAll all lock CodeDetector.class, so
 * native calls are serialised across instances.
 */
package com.syletix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.soupdate.SoUpdateLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 图像识别裸码
 */

public class CodeDetector {
    /**
     * Pixel format codes for initByPixelType. Only the RGBA8 value is used in this class, for
     * decoding bitmaps.
     */
    public static final int PIXEL_TYPE_NV21 = 825382478;
    public static final int PIXEL_TYPE_RGBA8 = 1094862674;

    /**
     * Volatile, so the double-checked locking in getInstance sees a fully built instance;
     * releaseAll sets it back to null.
     */
    private static volatile CodeDetector mCodeDetector = null;

    private int mNativeCodeDetectorID = 0;

    private CodeDetector() {
    }

    static {
        System.loadLibrary("opencv");
        // opencv is always loaded, but beecode_adr is loaded here only when
        // SoUpdateLoader.isLoadedFromApk returns false, and that case is logged to both loggers.
        if (!SoUpdateLoader.isLoadedFromApk(AppContextHolder.getContext())) {
            System.loadLibrary("beecode_adr");
            Logger.debug("so_update_info", "load so in apk:beecode_adr");
            UELogger.getInstance(AppContextHolder.getContext()).logKeyValue("so_update_info", "load so in apk:beecode_adr");
        }
    }

    public static CodeDetector getInstance(){
        if (mCodeDetector == null){
            synchronized (CodeDetector.class){
                if (mCodeDetector == null){
                    mCodeDetector = new CodeDetector();
                }
            }
        }
        return mCodeDetector;
    }

    /**
     * 相机扫描传递时参数
     * @param imageData nv21
     * @param length  height * width * 3 / 2
     * @param convert 是否支持黑白反转
     * @return DecodeCodeInfo ：codeType/decodeResult/location
     */
    public List<DecodeCodeInfo> getDecodeCodeInfoList(byte[] imageData, int length, boolean convert){
        return getDecodeCodeInfoList(imageData, length,null,convert);
    }

    /**
     * Sets the native save path on every call, so the three-argument overload resets it to null.
     * Returns null when imageData is null or the native result is null, and an empty list when the
     * native result is an empty array. A NumberFormatException from a malformed native row reaches
     * the caller.
     */
    public List<DecodeCodeInfo>getDecodeCodeInfoList(byte[] imageData, int length,String savePath, boolean convert){
        synchronized (CodeDetector.class) {
            List<DecodeCodeInfo> codeInfoList = null;
            if (imageData != null) {
                setSavePath(savePath);
                String[][] objects = distinguish(imageData, length, convert);
                codeInfoList = parseDecodedData(objects);
            }
            return codeInfoList;
        }
    }

    /**
     * 图像传入时参数
     */
    @Nullable
    public static List<DecodeCodeInfo> getDecodeCodeInfoListByImage(String filePath){
        synchronized (CodeDetector.class) {
            List<DecodeCodeInfo> codeInfoList = null;
            Bitmap bitmap = null;
            // An empty path or a missing file leaves bitmap null, so the method returns null. A
            // file whose bounds cannot be read returns null early; the first decode reads only the
            // dimensions, to choose a sample size.
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    return null;
                }
                int MAX_WIDTH = 1280;
                int MAX_HEIGHT = 720;
                int longSide = Math.max(options.outHeight, options.outWidth);
                int shortSide = Math.min(options.outHeight, options.outWidth);
                // The sample size takes the larger of the factors for a 1280 long side and a 720
                // short side. For a 4000 by 3000 photo, the long side gives 4000/1280+1 = 4 and
                // the short side 3000/720+1 = 5, so size is 5. A side of exactly 1280 keeps size
                // 1.
                int size=1;
                if (longSide >MAX_WIDTH){
                    size = longSide / MAX_WIDTH + 1;
                }
                if ( shortSide >MAX_HEIGHT) {
                    int size1 = shortSide / MAX_HEIGHT + 1;
                    size = Math.max(size, size1);
                }
                // New Options, so the second decode is not limited to bounds and returns real
                // pixels.
                options = new BitmapFactory.Options();
                options.inSampleSize = size;
                bitmap = BitmapFactory.decodeFile(filePath, options);
            }
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                try {
                    long startTime = System.currentTimeMillis();
                    // Copies the bitmap's raw pixel bytes into one array of getByteCount bytes.
                    // Its length goes to a native detector set to RGBA8 with the decoded width and
                    // height.
                    ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                    bitmap.copyPixelsToBuffer(buffer);
                    byte[] rgb = buffer.array();
                    // Outside production, the raw bytes are written to the external cache,
                    // replacing the previous copy each time.
                    if (!GlobalEnv.isProduct()) {
                        File cacheDir = AppContextHolder.getContext().getExternalCacheDir();
                        if (cacheDir != null) {
                            saveImage(rgb, cacheDir.getPath(), "scanImageARGB");
                        }
                    }
                    Logger.debug("CodeDetector", "width,height:" + width + "," + height);
                    Logger.debug("CodeDetector", "compressBitmapTime:" + (System.currentTimeMillis() - startTime));
                    if (rgb != null) {
                        // A separate detector, not the singleton, sized for this bitmap and
                        // released after decoding.
                        CodeDetector detector = new CodeDetector();
                        detector.initByPixelType(width, height, PIXEL_TYPE_RGBA8);

                        String[][] objects = detector.distinguish(rgb, rgb.length, false);
                        codeInfoList = detector.parseDecodedData(objects);
                        detector.release();
                        Logger.debug("CodeDetector", "decodeTime:" + (System.currentTimeMillis() - startTime));

                    }
                } catch (Exception e) {
                    // Any failure, including a malformed native row, is printed, and codeInfoList
                    // stays null unless parsing had already finished.
                    e.printStackTrace();
                }

            }
            return codeInfoList;

        }
    }


    /**
     * Creates missing directories and overwrites any existing file. Errors are printed, not
     * thrown.
     */
    public static void saveImage(byte[] data, String dirPath, String fileName) {
        BufferedOutputStream bufferedStream = null;
        FileOutputStream fileStream = null;

        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dirPath + File.separator + fileName);
            fileStream = new FileOutputStream(file);
            bufferedStream = new BufferedOutputStream(fileStream);
            bufferedStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream first flushes its buffer into the file before the file
            // stream is closed.
            if (bufferedStream != null) {
                try {
                    bufferedStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }



    /**
     * Each row holds the code type at index 0, the text at index 1, and then one "x,y" point per
     * element. For example, {"10", "SF-12345", "821,1084", "1519,1108"} gives type 10, text
     * SF-12345 and two points. Null rows are skipped, and a null array gives null, not an empty
     * list.
     */
    private List<DecodeCodeInfo> parseDecodedData(String[][] datas) {
        List<DecodeCodeInfo> codeInfoList = null;

        if (datas != null) {
            codeInfoList = new ArrayList<DecodeCodeInfo>();
            for (int i = 0; i < datas.length; i++) {
                String[] data = datas[i];
                if (data != null) {
                    DecodeCodeInfo codeInfo = new DecodeCodeInfo();
                    for (int j = 0; j < data.length; j++) {
                        if (j == 0) {
                            codeInfo.setCodeType(Integer.parseInt(data[0]));
                        } else if (j == 1) {
                            codeInfo.setDecodeResult(data[1]);
                        } else {
                            String[] stringPoint = data[j].split(",");
                            codeInfo.addPoint(Integer.parseInt(stringPoint[0]),
                                    Integer.parseInt(stringPoint[1]));
                        }
                    }
                    codeInfoList.add(codeInfo);
                }
            }
        }

        return codeInfoList;
    }

    /**
     * Frees native state and clears the singleton, so the next getInstance builds a new one. Holds
     * the decode lock, so a frame being decoded finishes first.
     */
    public void releaseAll() {
        synchronized (CodeDetector.class) {
            release();
            mCodeDetector = null;
        }
    }

    public native void init(int width, int height);

    public native void initByPixelType(int width, int height, int pixelType);

    public native String[][] distinguish(byte[] image, int length,boolean convert);

    public native void setROI(int x, int y, int width, int height);

    public native void release();

    public native boolean initConfig(String configDir);

    public native void setSavePath(String savePath);
}
