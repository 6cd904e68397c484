/*
 * Drives the notification module of the running app through one sequence: the permission check,
 * the app's notification settings page, then showing, updating and closing notification 7, and
 * finally three calls with missing arguments. Robolectric's shadow NotificationManager records
 * what was posted, so each step is checked against the notifications it holds or the Intent the
 * application recorded as started. The order matters, because the update and close steps act on
 * the notification that the show step posted under the same id.
 */
package com.obdetro.react.modules.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.modules.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationModuleTest {

    @Test
    public void showsUpdatesAndClosesANotificationAndOpensItsSettings() {
        ReactContext context = StartApp.reactContext();
        NotificationModule module = JsSide.module(context, "NotificationModule");
        // The shadow is read after each call, and the module's string id "7" appears here under
        // the integer id 7.
        ShadowNotificationManager manager = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        PromiseImpl enabled = new PromiseImpl();
        module.checkNotificationPermission(enabled);
        assertEquals(true, enabled.getValue());

        module.gotoNotificationSettingPage();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The settings page is started from a non-activity context, and Android only allows that
        // with FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        PromiseImpl shown = new PromiseImpl();
        module.showNotification("7", "Download", "started", shown);
        assertEquals("succ", shown.getValue());
        Notification notification = manager.getNotification(7);
        assertEquals("Download", notification.extras.getString(Notification.EXTRA_TITLE));
        // A notification needs a small icon, and a resource id of 0 would mean none was set.
        assertNotEquals(0, notification.getSmallIcon().getResId());

        PromiseImpl progress = new PromiseImpl();
        module.updateNotificationProgress("7", 42, progress);
        assertEquals("succ", progress.getValue());
        // The progress update reposts under the same id, so the manager still holds one
        // notification, and its progress extra is 42.
        assertEquals(42, manager.getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(1, manager.size());

        PromiseImpl closed = new PromiseImpl();
        module.closeNotification("7", closed);
        assertEquals("succ", closed.getValue());
        assertNull(manager.getNotification(7));

        // A null title, an empty id and a null id all count as missing, and each rejects with the
        // same message.
        PromiseImpl noTitle = new PromiseImpl();
        module.showNotification("8", null, "x", noTitle);
        PromiseImpl noProgressId = new PromiseImpl();
        module.updateNotificationProgress("", 1, noProgressId);
        PromiseImpl noCloseId = new PromiseImpl();
        module.closeNotification(null, noCloseId);
        for (PromiseImpl rejected : new PromiseImpl[]{noTitle, noProgressId, noCloseId}) {
            assertTrue(rejected.isSettled());
            assertFalse(rejected.isResolved());
            assertEquals("The params cannot be null!!", rejected.getMessage());
        }
        // None of the rejected calls posted anything, and notification 7 was already closed, so
        // the manager is empty.
        assertEquals(0, manager.size());
    }
}
