/*
 * Answers a WebView's file-input request with a photo from the camera or an image picked from the
 * gallery. chooseImage or chooseImages stores the WebView's callback, either the single-Uri or the
 * Uri-array form, and shows an action sheet. The chosen option checks runtime permissions and
 * starts an activity with request code 300001 for the camera or 300002 for the gallery. The
 * listener registered in init receives the activity result, hands it to the pending callback, and
 * clears it. Cancelling the sheet or lacking a permission delivers null instead. init must run
 * first, since it sets reactContext and installs the listener.
 */
package com.obdetro.react.views.hywebview.chooser;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.uimanager.ThemedReactContext;
import com.obdetro.react.views.dialog.ActionSheetDialog;
import com.evsafen.sdk.utils.Logger;

import java.io.File;

public class ImageChooserHelper {
    private static final String TAG = ImageChooserHelper.class.getSimpleName();
    private ThemedReactContext reactContext;

    /**
     * Pending single-Uri callback set by chooseImage; nulled once a value has been delivered.
     */
    private ValueCallback<Uri> filePathCallback;

    /**
     * Pending Uri-array callback set by chooseImages; nulled once a value has been delivered.
     */
    private ValueCallback<Uri[]> filePathsCallback;

    /**
     * Where the camera was told to write its photo. It is kept because the camera's result Intent
     * is not used to find the image.
     */
    private Uri cameraUri;

    public void init(final ThemedReactContext reactContext) {
        this.reactContext = reactContext;

        // Each init call adds one more listener to the application context.
        reactContext.getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onNewIntent(Intent intent) {

            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Results for other request codes belong to other features and are ignored.
                if (requestCode != 300002 && requestCode != 300001) return;
                if (filePathCallback == null && filePathsCallback == null) return;
                // Only RESULT_OK yields a Uri for the single callback: cameraUri for the camera, the
                // data Uri for the gallery; any other outcome delivers null.
                Uri result = resultCode != Activity.RESULT_OK ? null : requestCode == 300001 ? cameraUri
                        : data == null ? null : data.getData();
                // When the array callback is set it takes precedence and gets its own result from
                // handleResult; the single Uri computed above is then unused.
                if (filePathsCallback != null) {
                    ImageChooserHelper.this.handleResult(requestCode, resultCode, data);
                } else if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(result);
                    filePathCallback = null;
                }
            }
        });

    }

    @TargetApi(21)
    private void handleResult(int requestCode, int resultCode, Intent data) {

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 300002) {
                if (data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    // A multi-selection arrives as ClipData, and every item's Uri is copied into
                    // the array.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    // When getDataString is non-null, it replaces any ClipData list with that
                    // single Uri.
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // The camera result is the Uri passed as EXTRA_OUTPUT, not anything read from data.
            if (requestCode == 300001) {
                results = new Uri[]{cameraUri};
            }
        }
        // Clearing the field after delivery keeps a later result from reaching a callback that has
        // already been answered.
        filePathsCallback.onReceiveValue(results);
        filePathsCallback = null;

    }

    /**
     * Returns at once; the Uri reaches filePathCallback later, from onActivityResult, a permission
     * failure or cancel.
     */
    public void chooseImage(ValueCallback<Uri> filePathCallback) {
        this.filePathCallback = filePathCallback;
        showActionSheet(reactContext);
    }

    /**
     * Returns at once; the Uri array reaches filePathsCallback later, from onActivityResult, a
     * permission failure or cancel.
     */
    public void chooseImages(ValueCallback<Uri[]> filePathsCallback) {
        this.filePathsCallback = filePathsCallback;
        showActionSheet(reactContext);
    }


    /**
     * Builds the sheet on the current activity with camera, album and cancel actions. Each action
     * dismisses the sheet after doing its work.
     */
    private void showActionSheet(final ThemedReactContext reactContext) {
        ActionSheetDialog actionSheet = new ActionSheetDialog(reactContext.getReactApplicationContext().getCurrentActivity(), new ActionSheetDialog.OnCameraClickListener() {
            @Override
            public void onClick(ActionSheetDialog actionSheet) {
                launchCamera(reactContext);
                actionSheet.dismiss();
            }
        }, new ActionSheetDialog.OnAlbumClickListener() {
            @Override
            public void onClick(ActionSheetDialog actionSheet) {
                launchGallery(reactContext);
                actionSheet.dismiss();
            }
        }, new ActionSheetDialog.OnCancelListener() {

            @Override
            public void onClick(ActionSheetDialog actionSheet) {
                // Cancel answers both pending callbacks with null, so the page's request gets a
                // reply, and then clears them.
                if (filePathCallback != null)
                    filePathCallback.onReceiveValue(null);
                if (filePathsCallback != null)
                    filePathsCallback.onReceiveValue(null);
                filePathCallback = null;
                filePathsCallback = null;
                actionSheet.dismiss();
            }
        });
        // A touch outside the sheet doesn't close it, so it closes only through one of its three
        // actions.
        actionSheet.setCanceledOnTouchOutside(false);
        actionSheet.show();
    }


    public void launchCamera(ThemedReactContext reactContext) {
        boolean permissionMissing = false;

        // Runtime checks apply from M onward; below M, permissionMissing stays false. It becomes
        // true when camera or storage access is not granted, which blocks the launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionMissing = ContextCompat.checkSelfPermission(reactContext.getReactApplicationContext().getCurrentActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(reactContext.getReactApplicationContext().getCurrentActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        }
        if (permissionMissing) {
            //无相机权限，需要提示
            Toast.makeText(reactContext.getReactApplicationContext().getCurrentActivity(), "请打开应用的拍照权限", Toast.LENGTH_LONG).show();
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            if (filePathsCallback != null) {
                filePathsCallback.onReceiveValue(null);
            }
            filePathCallback = null;
            filePathsCallback = null;
        } else {
            // Named by the current time in milliseconds, for example 1234567890123.jpg, at the
            // root of external storage.
            File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraUri = FileProvider.getUriForFile(reactContext, reactContext.getApplicationContext().getPackageName() + ".provider",
                        file);
            } else {
                cameraUri = Uri.fromFile(file);
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // Launch failures are only logged.
            try {
                reactContext.getReactApplicationContext().getCurrentActivity().startActivityForResult(intent, 300001);
            }catch (Exception e){
                Logger.f(TAG,e==null?"":e.getMessage());
            }
        }
    }

    private void launchGallery(final ThemedReactContext reactContext) {
        boolean permissionMissing = false;

        // Only the storage permission is checked here; camera access is not needed for picking
        // from the gallery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionMissing = ContextCompat.checkSelfPermission(reactContext.getReactApplicationContext().getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        }
        if (permissionMissing) {
            //无读取存储卡权限，需要提示
            Toast.makeText(reactContext.getReactApplicationContext().getCurrentActivity(), "请打开应用的相册权限", Toast.LENGTH_LONG).show();
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            if (filePathsCallback != null) {
                filePathsCallback.onReceiveValue(null);
            }
            filePathCallback = null;
            filePathsCallback = null;
        } else {
            // Asks for any openable image and wraps the request in a system chooser titled "Image
            // Chooser".
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            try {
                reactContext.getReactApplicationContext().getCurrentActivity().startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 300002);
            }catch (Exception e){
                Logger.f(TAG,e==null?"":e.getMessage());
            }
        }
    }
}
