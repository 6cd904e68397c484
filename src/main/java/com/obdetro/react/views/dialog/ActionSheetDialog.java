/*
 * Builds a title-less dialog from the dialog_action_sheet layout, pinned to the bottom of the
 * window at full width, and sends a click on its camera, album or cancel view to the matching
 * listener. Each listener gets the dialog itself, so it can dismiss it. Back presses and outside
 * taps do not close the sheet, so closing it is left to the listeners or the caller.
 */
package com.obdetro.react.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.react.R;

/**
 * A sheet at the bottom of the screen with three choices: camera, album and cancel.
 */
public class ActionSheetDialog extends Dialog {

    public interface OnCameraClickListener {
        void onClick(ActionSheetDialog actionSheet);
    }

    public interface OnAlbumClickListener {
        void onClick(ActionSheetDialog actionSheet);
    }

    public interface OnCancelListener {
        void onClick(ActionSheetDialog actionSheet);
    }

    public ActionSheetDialog(Activity activity, final OnCameraClickListener cameraListener,
                             final OnAlbumClickListener albumListener, final OnCancelListener cancelListener) {
        super(activity);
        // Android requires window features before any content is set, so this call must stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_action_sheet);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // MATCH_PARENT width replaces the narrower default dialog width, so the sheet spans
            // the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        findViewById(R.id.action_sheet_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // None of the three listeners is null-checked, so each one must be non-null or the
                // click throws.
                cameraListener.onClick(ActionSheetDialog.this);
            }
        });
        findViewById(R.id.action_sheet_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                albumListener.onClick(ActionSheetDialog.this);
            }
        });
        findViewById(R.id.action_sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onClick(ActionSheetDialog.this);
            }
        });
        // Turns off both the back-press and the outside-touch dismissal.
        setCancelable(false);
    }
}
