/*
 * Builds the round floating button and the dialog it opens for DebugButtonManager. show walks the
 * loaded projects, adding a row for a project's chosen build type when one is set and a row for
 * each of its items, then two rows that open the JS bundle and log screens. Each label is paired
 * with a Runnable at the same index, and a tap runs the Runnable at the tapped index. The dialog
 * is built fresh each time the button is tapped, so its labels show the values current at that
 * moment.
 */
package com.obdetro.debugbutton.surface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.react.R;
import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.config.DebugConfigManager;
import com.obdetro.react.devsupport.log.DevLogActivity;
import com.obdetro.react.devsupport.view.ReactJsBundleActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The floating button and the panel it opens: one row per build type and item of each loaded
 * project (a tap moves it to its next choice), then the developer screens.
 */
public class DebugPanel {

    public static View createButton(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts 56 dp to pixels for a square button; at density 2.0 this gives 112 px on each
        // side.
        int size = (int) (56 * density);
        TextView button = new TextView(activity);
        button.setText(R.string.debug_button_text);
        button.setTextColor(activity.getResources().getColor(R.color.debug_button_text));
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(activity.getResources().getColor(R.color.debug_button_background));
        button.setBackground(background);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.BOTTOM);
        // Places the button 16 dp from the right edge and 96 dp from the bottom, anchored by the
        // END|BOTTOM gravity above.
        params.setMargins(0, 0, (int) (16 * density), (int) (96 * density));
        button.setLayoutParams(params);
        return button;
    }

    public static void show(final Activity activity) {
        final DebugConfigManager configs = DebugConfigManager.getInstance();
        List<String> labels = new ArrayList<>();
        // labels and actions must grow together in the same order, because the dialog passes only
        // the tapped row's index.
        final List<Runnable> actions = new ArrayList<>();
        for (final Map.Entry<String, ConfigModel> project : configs.getConfigModels().entrySet()) {
            final String projectId = project.getKey();
            final String buildType = configs.getBuildTypeNames().get(projectId);
            // A project with no stored build type name gets no build-type row, but its items are
            // still listed.
            if (buildType != null) {
                labels.add(activity.getString(R.string.debug_panel_build_type, projectId, buildType));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the buildType captured when the dialog was built and wraps after
                        // the last name: with build types [dev, test], a tap on test moves to dev.
                        // setBuildTypeName also saves the choice to preferences.
                        configs.setBuildTypeName(projectId, project.getValue().nextBuildTypeName(buildType));
                    }
                });
            }
            for (final Map.Entry<String, String> item : configs.getItems(projectId).entrySet()) {
                labels.add(activity.getString(R.string.debug_panel_item, projectId, item.getKey(), item.getValue()));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        // changeItem reads the stored value again rather than using the label's
                        // value, saves the next choice and tells the project's listener.
                        DebugButtonManager.getInstance().changeItem(projectId, item.getKey());
                    }
                });
            }
        }
        labels.add(activity.getString(R.string.debug_panel_js_bundle));
        actions.add(open(activity, ReactJsBundleActivity.class));
        labels.add(activity.getString(R.string.debug_panel_log));
        actions.add(open(activity, DevLogActivity.class));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.debug_panel_title)
                .setItems(labels.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, and it lines up with actions because
                        // both lists were filled in the same order.
                        actions.get(which).run();
                    }
                })
                .show();
    }

    /**
     * The screen starts only when the row is tapped, using the activity the dialog was shown over.
     */
    private static Runnable open(final Activity activity, final Class<? extends Activity> screen) {
        return new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, screen));
            }
        };
    }
}
