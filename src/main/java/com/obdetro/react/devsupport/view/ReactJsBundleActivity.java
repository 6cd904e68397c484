/*
 * Runs the developer screen for JS bundle loading, replacing the whole content view with either
 * the list of hybrid ids or the settings form for one of them, each wrapped in a ScrollView. The
 * list is reloaded from DevPrefs every time it is shown, so after settings are saved or an id is
 * added it is redrawn from the stored data. settingView is non-null only while the form is on
 * screen, and that decides what Back does.
 */
package com.obdetro.react.devsupport.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdetro.react.devsupport.DevPrefs;
import com.obdetro.react.devsupport.HybridIdDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the JS bundle settings: the list of hybrid ids with the form to add one, and the settings
 * of the id tapped. Back from the settings asks before dropping unsaved changes.
 */
public class ReactJsBundleActivity extends Activity implements BundleCallback {

    private List<HybridIdDetail> hybridIds;
    private ReactJsBundleSettingView settingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showList();
    }

    private void showList() {
        // Cleared first, so that Back on the list closes the activity instead of going to a form
        // that is no longer shown.
        settingView = null;
        hybridIds = DevPrefs.loadHybridIdDetails();
        // When nothing is stored, an empty list is used, so the add form and the loop below still
        // get a list.
        if (hybridIds == null) {
            hybridIds = new ArrayList<>();
        }
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ReactJsBundleAddView addView = new ReactJsBundleAddView(this);
        addView.setData(hybridIds, this);
        list.addView(addView);
        for (int i = 0; i < hybridIds.size(); i++) {
            // Copied to a final local so the listener can capture it; it indexes the same
            // hybridIds list that is handed to the form.
            final int position = i;
            Button item = new Button(this);
            item.setText(hybridIds.get(i).hybridId + " · " + hybridIds.get(i).curModule);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettings(position);
                }
            });
            list.addView(item);
        }
        setScreen(list);
    }

    private void showSettings(int position) {
        settingView = new ReactJsBundleSettingView(this);
        // The form gets the whole list, the index and this activity as its callback; saving calls
        // onSettingsSaved, which rebuilds the list.
        settingView.setData(hybridIds, position, this);
        setScreen(settingView);
    }

    private void setScreen(View view) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);
    }

    @Override
    public void onSettingsSaved() {
        showList();
    }

    @Override
    public void onHybridIdAdded() {
        showList();
    }

    @Override
    public void onBackPressed() {
        // While the form is shown, Back is passed to the form, which asks before dropping unsaved
        // changes.
        if (settingView != null) {
            settingView.confirmBack();
        } else {
            super.onBackPressed();
        }
    }
}
