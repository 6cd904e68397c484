/*
 * Exposes calls to React Native JavaScript, under the module name NotificationModule, that post,
 * update and cancel status-bar notifications and that check or open the app's notification
 * settings. The constructor prepares one NotificationCompat.Builder and picks its small icon by
 * platform level. showNotification and updateNotificationProgress both change and rebuild that
 * same builder, so title, text and progress set by one call carry into the next. Ids arrive as
 * strings and are parsed to int, so the same id string updates or cancels the notification it
 * created.
 */
package com.obdetro.react.modules.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;

public class NotificationModule extends ReactContextBaseJavaModule {
    private static final String TAG = "NotificationModule";
    private NotificationManager mNotificationManager = null;
    /**
     * One builder is shared by every notification this module posts, and fields set on it persist
     * between calls. A progress bar set by updateNotificationProgress therefore stays on a later
     * showNotification.
     */
    NotificationCompat.Builder mNotificationBuilder = null;


    public NotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mNotificationManager = (NotificationManager) getReactApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationBuilder = new NotificationCompat.Builder(getReactApplicationContext());

        // From API 21 the small icon is the ic_launcher_alpha mipmap with a fixed opaque accent
        // color. Below that the plain ic_launcher mipmap is used. getIdentifier returns 0 when the
        // resource is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int iconId = getReactApplicationContext().getResources().getIdentifier("ic_launcher_alpha", "mipmap",
                    AppContextHolder.getContext()
                            .getPackageName());
            mNotificationBuilder.setSmallIcon(iconId).setColor(Color.argb(0xff, 0xee, 0x5f, 0x2a));
            Logger.d(TAG, "The android api verison is larger than 6.0 and use the alpha icon");
        } else {
            int iconId = getReactApplicationContext().getResources().getIdentifier("ic_launcher", "mipmap", AppContextHolder
                    .getContext()
                    .getPackageName());
            mNotificationBuilder.setSmallIcon(iconId);
            Logger.d(TAG, "The android api verison is lower than 6.0 and use the default icon");
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void checkNotificationPermission(Promise promise) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(getReactApplicationContext());
        // Resolves with a boolean that reports whether the user has notifications for this app
        // turned on.
        promise.resolve(manager.areNotificationsEnabled());
    }

    @ReactMethod
    public void gotoNotificationSettingPage() {
        ReactApplicationContext context = getReactApplicationContext();
        Intent intent = new Intent();
        // Above API 25 the settings screen takes the package through EXTRA_APP_PACKAGE, and on API
        // 21 to 25 it reads the string extras app_package and app_uid. Older versions get the
        // general app details page for this package instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }

        // Every branch sets FLAG_ACTIVITY_NEW_TASK because the activity is started from the
        // application context rather than from an Activity, which the platform refuses without a
        // new task.
        context.startActivity(intent);
    }

    @ReactMethod
    public void showNotification(String notificationId, String title, String text, Promise promise) {

        // An empty or null id is rejected. Title and text only need to be non-null, so empty
        // strings are shown as they are.
        if (TextUtils.isEmpty(notificationId) || title == null || text == null) {
            promise.reject("The params cannot be null!!");
            Logger.e(TAG, "The notification notificationid、title or text is null");
            return;
        }

        mNotificationBuilder.setContentTitle(title).setContentText(text);
        // Integer.valueOf throws NumberFormatException for a non-numeric id such as "abc", and the
        // promise is then never settled. Posting again with the same id replaces the earlier
        // notification.
        mNotificationManager.notify(Integer.valueOf(notificationId), mNotificationBuilder.build());
        promise.resolve("succ");
        Logger.d(TAG, "title: " + title + " text: " + text);
    }

    @ReactMethod
    public void updateNotificationProgress(String notificationId, final int progress, Promise promise) {
        if (TextUtils.isEmpty(notificationId)) {
            promise.reject("The params cannot be null!!");
            Logger.e(TAG, "The notificationId is null");
            return;
        }

        // The bar has a fixed maximum of 100 and the value is not clamped: progress 42 gives a
        // 42/100 bar and content info "42%". Title and text from the last showNotification stay
        // because the shared builder is reused.
        mNotificationBuilder.setProgress(100, progress, false).setContentInfo(progress + "%");
        mNotificationManager.notify(Integer.valueOf(notificationId), mNotificationBuilder.build());
        promise.resolve("succ");
    }

    @ReactMethod
    public void closeNotification(String notificationId, Promise promise) {
        if (TextUtils.isEmpty(notificationId)) {
            promise.reject("The params cannot be null!!");
            Logger.e(TAG, "The notificationId is null");
            return;
        }

        // Cancels the notification posted under the parsed id, with the same NumberFormatException
        // behaviour for a non-numeric id as showNotification.
        mNotificationManager.cancel(Integer.valueOf(notificationId));
        promise.resolve("succ");
    }
}
