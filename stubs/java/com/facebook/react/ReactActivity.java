// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.react.init.ModuleRegistry;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.RootViewManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fork: the activity the splash forks to. It shows the root view prepared for the ReactIniter in
 * the extra INTENT_REACT_INITER, names its screen in the view history after the initer's project,
 * ends the startup flow with MSG_CLEANUP_RESOURCES, drives the instance's lifecycle and hands key
 * events of registered input devices to their listeners.
 */
public class ReactActivity extends Activity implements PermissionAwareActivity {

    /**
     * Fork: gets the key events of one input device; returns true when it consumed the event.
     */
    public interface OnKeyEventListener {
        boolean onKeyEvent(KeyEvent event);
    }

    private static final Map<String, OnKeyEventListener> sKeyEventListeners =
            new ConcurrentHashMap<>();

    private ReactIniter mIniter;
    private ReactInstanceManager mReactInstanceManager;
    private PermissionListener mPermissionListener;

    /**
     * Fork: key events of the device with this descriptor go to the listener (one per device).
     */
    public static void addOnKeyEventListeners(String descriptor, OnKeyEventListener listener) {
        sKeyEventListeners.put(descriptor, listener);
    }

    public static void removeOnKeyEventListeners(String descriptor) {
        sKeyEventListeners.remove(descriptor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIniter = (ReactIniter) getIntent().getSerializableExtra(ReactIniter.INTENT_REACT_INITER);
        if (mIniter == null) {
            return;
        }
        ReactRootViewWithSplash rootView = RootViewManager.getInstance().getRootView(mIniter);
        if (rootView != null) {
            setContentView(rootView);
            mReactInstanceManager = rootView.getReactRootView().getReactInstanceManager();
            ModuleRegistry.getInstance().setModuleName(this, mIniter.projectID);
        }
        RxBus.getInstance().post(new BusEvent(StartupLogMessages.MSG_CLEANUP_RESOURCES, mIniter));
    }

    /**
     * Fork: the project shown here, or null without an initer.
     */
    public String getProjectID() {
        return mIniter == null ? null : mIniter.projectID;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostDestroy(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onNewIntent(intent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        InputDevice device = event.getDevice();
        OnKeyEventListener listener =
                device == null ? null : sKeyEventListeners.get(device.getDescriptor());
        if (listener != null && listener.onKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode,
            PermissionListener listener) {
        mPermissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (mPermissionListener != null
                && mPermissionListener.onRequestPermissionsResult(requestCode, permissions,
                grantResults)) {
            mPermissionListener = null;
        }
    }
}
