/*
 * Follows the device's physical orientation and sets the activity's requested orientation to
 * portrait, landscape or reverse landscape. It acts only while the system auto-rotate setting is
 * on. The owning activity is held for the listener's lifetime and read on every orientation
 * callback.
 */
package com.obdetro.react.modules.vcmanager;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.evsafen.sdk.utils.Logger;

public class AutoRotationListener extends OrientationEventListener {
    private static final String TAG = "AcmeOrientationListener";
    private Activity activity;

    public AutoRotationListener(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public AutoRotationListener(Activity activity, int rate) {
        super(activity, rate);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int rotation) {
        //系统设置的自动旋转开关值
        int systemSWValue;
        // The setting is read on each callback and defaults to 0 (off) when absent, so toggling it
        // takes effect without re-enabling the listener.
        systemSWValue = Settings.System.getInt(
                activity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        //该属性确实存在，并且值为1
        boolean systemOpenAutoRotate = systemSWValue == 1;

        if (systemOpenAutoRotate) {
            //当前请求的屏幕方向
            int currentOrientation = activity.getRequestedOrientation();
            // Angle bands: 0 to 44 or above 315 give portrait, 226 to 314 landscape, and 46 to 134
            // reverse landscape; for example 30 gives portrait, 270 landscape and 90 reverse
            // landscape. Exactly 45, exactly 315, 135 through 225 and negative values match no
            // band and leave the orientation unchanged.
            if ((rotation >= 0 && rotation < 45) || (rotation > 315)) {
                if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && rotation != 9) {
                    //切换为竖屏
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            } else if (rotation > 225 && rotation < 315) {
                // Each branch compares with the current request first, so setRequestedOrientation
                // is called only on an actual change.
                if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    //切换为横屏
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

            } else if (rotation > 45 && rotation < 135) {

                if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }

            }
        } else {
            Logger.log(TAG, "systemOpenAutoRotate is false");
        }
    }
}
