/*
 * Runs SysUtilsModule of the running app through a fixed sequence: install an APK, delete files,
 * play a tone, read GID and server time, and restart. The host is destroyed midway, so every later
 * call must work without an activity. The restart comes last because it kills the process, which
 * the shadow only records.
 */
package com.obdetro.react.modules.sysutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.SystemClock;

import com.evsafen.sdk.info.GidHelper;
import com.evsafen.sdk.info.ServerTimeHolder;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.init.ReactInitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * RNXSysUtils of the running app, files and app: install an APK through the FileProvider, delete
 * a file, the sound effect, GID and server time, and the restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SysUtilsFilesAndAppTest {

    @Test
    public void filesSoundIdsAndRestart() throws IOException {
        ReactContext context = StartApp.reactContext();
        SysUtilsModule module = context.getNativeModule(SysUtilsModule.class);
        Application app = RuntimeEnvironment.getApplication();

        // Created in the external cache directory because installAPP looks names up there, as the
        // external_cache path in the content URI shows.
        File apk = new File(app.getExternalCacheDir(), "update.apk");
        assertTrue(apk.createNewFile());
        PromiseImpl installed = new PromiseImpl();
        module.installAPP("update.apk", "", installed);
        assertEquals("succ", installed.getValue());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file is shared through the app's FileProvider authority, not as a file path.
        assertEquals("content://com.evsafen.standardwormpex.provider/external_cache/update.apk", install.getDataString());
        PromiseImpl missing = new PromiseImpl();
        module.installAPP("none.apk", "", missing);
        // A name with no file behind it is rejected with this message.
        assertEquals("the file is not exists", missing.getMessage());
        PromiseImpl unnamed = new PromiseImpl();
        module.installAPP("", "", unnamed);
        // An empty name leaves the promise unresolved.
        assertFalse(unnamed.isResolved());
        // Destroying the host detaches the current activity, so installAPP rejects with "not
        // attached activity" even for an existing file.
        ReactInitManager.getInstance().getReactInstanceManager(context.getProjectID()).onHostDestroy(context.getCurrentActivity());
        PromiseImpl background = new PromiseImpl();
        module.installAPP("update.apk", "", background);
        assertEquals("not attached activity", background.getMessage());

        PromiseImpl deleted = new PromiseImpl();
        module.deleteFile("file://" + apk.getAbsolutePath(), deleted);
        assertEquals(true, deleted.getValue());
        assertFalse(apk.exists());
        PromiseImpl folder = new PromiseImpl();
        // A directory path is rejected with the module's failure message.
        module.deleteFile(app.getCacheDir().getAbsolutePath(), folder);
        assertEquals("删除文件失败", folder.getMessage());

        module.playSoundEffect("click");
        // "click" is played as TONE_PROP_BEEP, which the tone shadow records.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());

        final List<Object> answers = new ArrayList<>();
        GidHelper.getInstance(app).saveGid("gid-42");
        module.getGId(args -> answers.add(args[0]));
        // The saved server time is an hour ahead and is paired with the current elapsedRealtime;
        // the answer, a Double, must match within a minute.
        long hourAhead = System.currentTimeMillis() + 3_600_000L;
        ServerTimeHolder.saveServerTime(hourAhead, SystemClock.elapsedRealtime());
        module.getServerTime(args -> answers.add(args[0]));
        assertEquals("gid-42", answers.get(0));
        assertEquals(hourAhead, (Double) answers.get(1), 60_000);

        // The restart starts BaseSplashActivity with FLAG_ACTIVITY_CLEAR_TASK and kills the app's
        // own process.
        module.restartApp();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals("com.obdetro.kit.splash.BaseSplashActivity", restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
