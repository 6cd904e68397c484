/*
 * Builds the update prompt in code, without a layout resource. Builder setters store values in the
 * inherited BaseDialog.Builder fields and return the builder for chaining. create reads those
 * fields to build a vertical LinearLayout with the message text and two buttons, and sets it as
 * the dialog's content. The constructor is private, so create is the only way to obtain one.
 */
package com.evsafen.sdk.update;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The update dialog: title and message above the "later" and "download" buttons; either button
 * closes the dialog and then calls its listener.
 */
public class MessageDialog extends BaseDialog {

    private MessageDialog(Context context) {
        super(context);
    }

    public static class Builder extends BaseDialog.Builder {
        private final Activity activity;

        /**
         * The activity is the context for the dialog and for every view that create makes.
         */
        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(String text, LaterListener listener) {
            this.laterText = text;
            this.laterListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DownloadListener listener) {
            this.downloadText = text;
            this.downloadListener = listener;
            return this;
        }

        /**
         * Title, message and button texts are copied into the views here, so later setter calls do
         * not change them. The click handlers read the listener fields only when clicked, so
         * setting a listener after create still changes what runs.
         */
        public MessageDialog create() {
            final MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(title);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView messageView = new TextView(activity);
            messageView.setText(message);
            layout.addView(messageView);
            Button later = new Button(activity);
            later.setText(laterText);
            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before the listener runs, so a listener can start a
                    // download or open another screen while this dialog is already gone.
                    dialog.dismiss();
                    // With no listener the button only closes the dialog.
                    if (laterListener != null) {
                        laterListener.onClick();
                    }
                }
            });
            layout.addView(later);
            Button download = new Button(activity);
            download.setText(downloadText);
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (downloadListener != null) {
                        downloadListener.onClick();
                    }
                }
            });
            // The order of addView calls is the on-screen order, top to bottom: message, "later",
            // "download".
            layout.addView(download);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
