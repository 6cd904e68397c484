/*
 * Shows a dialog whose only content is a rotating loading image, and closes it again on dismiss.
 */
package com.obdetro.react.init;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.facebook.react.R;

public class LoadingDialogController implements ProgressView {
    private Dialog dialog;

    /**
     * Builds a new ImageView and Dialog on each call and keeps only the latest dialog in the
     * field, so dismiss closes the one from the most recent show.
     */
    @Override
    public void show(Context context) {
        ImageView imageView = new ImageView(context);
        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_progress);
        rotateAnimation.setInterpolator(new LinearInterpolator());    //匀速
        imageView.setAnimation(rotateAnimation);
        final Drawable drawable = context.getResources().getDrawable(R.drawable.progress_loading);
        imageView.setImageDrawable(drawable);
        dialog = new Dialog(context, R.style.pub_react_AlertViewStyle);
        // Touches outside the dialog are ignored, and the cancel listener below does nothing, so a
        // cancel only closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(imageView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }
}
