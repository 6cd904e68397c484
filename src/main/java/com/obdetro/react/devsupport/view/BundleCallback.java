package com.obdetro.react.devsupport.view;

/**
 * Told when the JS bundle settings were saved or a hybrid id was added.
 */
public interface BundleCallback {
    void onSettingsSaved();

    void onHybridIdAdded();
}
