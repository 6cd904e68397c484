package com.obdetro.react.devsupport;

import android.app.Activity;
import android.widget.EditText;

import com.facebook.react.R;

/**
 * Drives the JS bundle settings screen as a developer does.
 */
class BundleScreen {

    static void add(Activity screen, String hybridId) {
        ((EditText) screen.findViewById(R.id.dev_jsbundle_et_add)).setText(hybridId);
        screen.findViewById(R.id.dev_jsbundle_way_add_confirm).performClick();
    }

    /** Taps the list row of the hybrid id. */
    static void open(Activity screen, String hybridId) {
        DevBuild.findText(screen.getWindow().getDecorView(), hybridId + " · ").performClick();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
