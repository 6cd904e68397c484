/*
 * Hosts the hybrid WebView in a test React host and opens its file chooser through the WebView's
 * chrome client, as a page's file input does. Each choice on the action sheet leads either to an
 * answer straight away or to an activity started for a result. That outcome is fed back through
 * the React context's onActivityResult. Every answer is recorded, so counting them checks that
 * each chooser call is answered exactly once and that stray results add nothing.
 */
package com.obdetro.react.views.hywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import com.facebook.react.R;
import com.facebook.react.uimanager.ThemedReactContext;
import com.obdetro.react.views.hywebview.chooser.ImageChooserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's file input: the action sheet offers camera, album and cancel; the page gets the picked
 * Uris, or null, exactly once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileChooserTest {
    private ReactTestHost host;
    private BridgeWebView view;
    private Activity activity;
    /**
     * One entry per callback call; a null entry stands for a cancelled or refused pick.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void setUp() {
        host = new ReactTestHost(new HyWebViewManager());
        // Creates the view by its registered name with React tag 3, through the host's UI manager.
        view = (BridgeWebView) host.uiManager.createView(3, "RNXHyWebView");
        // The resumed activity is the one the pickers are started from.
        activity = host.resume();
    }

    /** Opens the chooser as the page's file input does; returns the sheet shown. */
    private Dialog choose() {
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(value);
            }
        }, null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void cancelAndDeniedPermissionAnswerNullOnce() {
        Dialog sheet = choose();
        sheet.findViewById(R.id.action_sheet_cancel).performClick();
        assertFalse(sheet.isShowing());
        // This result comes after cancel has already answered, and it must not add a second
        // answer.
        host.context.onActivityResult(300002, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

        choose().findViewById(R.id.action_sheet_camera).performClick();
        // Without camera permission, tapping camera shows this toast and answers null at once.
        assertEquals("请打开应用的拍照权限", ShadowToast.getTextOfLatestToast());
        // A camera result arriving after that answer also adds nothing.
        host.context.onActivityResult(300001, Activity.RESULT_OK, null);

        assertEquals(2, answers.size());
        assertNull(answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void cameraAndAlbumGiveThePickedImage() {
        // Both permissions are granted so that tapping camera starts the capture activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose().findViewById(R.id.action_sheet_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is handed an output content Uri from the app's file provider.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.evsafen.standardwormpex.provider", photo.getAuthority());
        // The camera returns no data intent; the answer is the output Uri prepared before starting
        // it.
        host.context.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);

        choose().findViewById(R.id.action_sheet_album).performClick();
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        // The album starts a chooser that wraps a GET_CONTENT intent for images.
        Intent content = album.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        Uri picked = Uri.parse("content://media/external/images/9");
        // For the album, the answer is the result's data Uri.
        host.context.onActivityResult(album.requestCode, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(2, answers.size());
        assertEquals(photo, answers.get(0)[0]);
        assertEquals(picked, answers.get(1)[0]);

        // The single-Uri chooser (older WebViews) gets the photo too; the camera returns no data.
        List<Uri> single = new ArrayList<>();
        ImageChooserHelper helper = new ImageChooserHelper();
        helper.init((ThemedReactContext) view.getContext());
        // The helper needs the view's themed React context before choosing, and it passes each
        // picked Uri to single.
        helper.chooseImage(single::add);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_camera).performClick();
        camera = shadowOf(activity).getNextStartedActivityForResult();
        host.context.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        // As before, the camera result carries no data, and the helper answers with the output Uri
        // it handed to the camera.
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), single.get(0));
    }
}
