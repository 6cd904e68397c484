/*
 * Entry activity for incoming links: it reads the intent's data URI and hands its string to
 * SchemeManager.sendScheme. Only when the activity is the task root in the main task does it show
 * the splash and stay open until the SchemeCallback reports a result; otherwise it finishes at
 * once and dispatches with no callback. When it runs outside the main task and the holder reports
 * no top activity, it re-launches the same action and URI in a new task and does not dispatch.
 */
package com.obdetro.react.modules.scheme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obdetro.kit.splash.BaseSplashActivity;
import com.evsafen.sdk.utils.ActivityHolder;
import com.evsafen.sdk.utils.DeviceInfoUtil;
import com.evsafen.sdk.utils.Logger;

import org.json.JSONObject;

/**
 * 接收 scheme 跳转的 Activity，把 uri 交给 SchemeManager 处理
 */

public class SchemeActivity extends BaseSplashActivity {
    private static final String TAG = "SchemeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance was finished by shouldFinish; the first one handled the link.
        if (savedInstanceState != null && isFinishing()) {
            return;
        }

        Logger.info(TAG, "SchemeActivity onCreate(). Intent = " + getIntent());

        Intent intent = getIntent();
        if (null == intent) {
            // this should not happen!
            Logger.e(TAG, "SchemeActivity cannot find intent");
            finish();
            return;
        }
        final Uri uri = intent.getData();
        if (uri == null) {
            Logger.e(TAG, "Scheme uri is null");
            finish();
            return;
        }
        // 如果不在主task中，且还没有任何Activity，应当在新task中重新打开。
        if (!ActivityHolder.isInMainTask(this) && ActivityHolder.getTopActivity() == null) {
            Logger.info(TAG, "Not in main activity task, transforming..");
            final Intent newIntent = new Intent();
            newIntent.setAction(intent.getAction());
            newIntent.setData(uri);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
            finish();
            return;
        }

        // Runs on both the splash path and the finish-now path, before the link is dispatched.
        DeviceInfoUtil.initDeviceInfo(getApplicationContext());

        SchemeManager.SchemeCallback callback = null;
        // Same condition as shouldShowSplash; keep the two in step, since only this branch keeps
        // the activity alive waiting for the callback.
        if (isTaskRoot() && ActivityHolder.isInMainTask(this)) {
            // show splash
            Logger.info(TAG, "SplashActivity should show splash image");
            showSplash();
            // scheme处理完成后关闭自己
            callback = new SchemeManager.SchemeCallback() {
                @Override public void onResult(int code, final JSONObject data) {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            };
        } else {
            Logger.info(TAG, "SplashActivity finish self immediately");
            // Finishing does not stop the sendScheme call below; with callback still null, no
            // result is awaited.
            finish();
        }
        SchemeManager.getInstance().sendScheme(uri.toString(), callback);
    }

    @Override
    protected boolean shouldFinish(final Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean("repeat_tag", false)) {
            return true;
        }
        if (getIntent().getBooleanExtra("intent_ignore_is_task_root", false)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean shouldShowSplash() {
        // 此Activity是任务栈根Activity并且在主Task中时才显示启动页
        return isTaskRoot() && ActivityHolder.isInMainTask(this);
    }

    @Override
    protected void startInitFlow() {
        // do nothing
    }
}
