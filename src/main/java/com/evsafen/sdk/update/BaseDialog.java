/*
 * Base for the update dialogs: a plain Dialog plus an abstract Builder whose protected fields hold
 * the title, message, two button texts and their listeners, which subclasses fill and read when
 * they create the dialog.
 */
package com.evsafen.sdk.update;

import android.app.Dialog;
import android.content.Context;

/**
 * The update dialogs: a title, a message, a "later" and a "download" button.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    /**
     * Holds values only; subclasses add the setters and create.
     */
    public abstract static class Builder {

        public interface LaterListener {
            void onClick();
        }

        public interface DownloadListener {
            void onClick();
        }

        protected String title;
        protected String message;
        protected String laterText;
        protected String downloadText;
        protected LaterListener laterListener;
        protected DownloadListener downloadListener;
    }
}
