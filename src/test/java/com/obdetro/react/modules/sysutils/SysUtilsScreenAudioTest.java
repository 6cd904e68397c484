/*
 * Runs SysUtilsModule against the context's current activity in a fixed order: ids and constants,
 * brightness, volume with the route and volume events, orientation with the system bars, calls
 * without an activity, and finally a destroyed context. The module does its window work on the
 * main looper, so run idles the looper after each call, and broadcast idles it so receivers have
 * sent their events before lastEvent reads the newest JS call. Later blocks depend on earlier
 * state: brightness and orientation are set on the same activity, and the host is destroyed only
 * after all calls that need it.
 */
package com.obdetro.react.modules.sysutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.evsafen.sdk.utils.DeviceIdProvider;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.ReactInitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * RNXSysUtils of the running app, screen and audio: ids and constants, brightness get/set/recover,
 * volume and the route/volume events, orientation with the bars, and the rejections without an
 * activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SysUtilsScreenAudioTest {

    /**
     * Kept as a field so that lastEvent reads the JS calls of the context set up in the test.
     */
    private ReactContext context;

    @Test
    public void screenAndAudio() {
        context = StartApp.reactContext();
        SysUtilsModule module = context.getNativeModule(SysUtilsModule.class);
        Activity activity = context.getCurrentActivity();
        List<Object> deviceId = new ArrayList<>();
        module.getDeviceId(args -> deviceId.add(args[0]));
        // getDeviceId answers exactly once, with the id DeviceIdProvider gives.
        assertEquals(Collections.singletonList(DeviceIdProvider.getDeviceId()), deviceId);
        Map<String, Object> constants = module.getConstants();
        assertEquals("80110", constants.get("pid"));
        assertEquals("8010003", constants.get("vid"));
        assertEquals("1.0.3", constants.get("versionName"));
        assertEquals(3, constants.get("versionCode"));
        assertEquals(DeviceIdProvider.getDeviceId(), constants.get("deviceId"));

        ContentResolver settings = activity.getContentResolver();
        // Manual mode with the system brightness at 100 on the 0 to 255 scale.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
        assertEquals(100, run(module::getScreenBrightness).getValue());
        // The window takes 51 of 255, which is 0.2 as the float window brightness, as the next
        // check shows.
        assertEquals(100, run(p -> module.setScreenBrightness(51, p)).getValue());
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        // Once the window has its own brightness, the getter reports 51, not the system's 100.
        assertEquals(51, run(module::getScreenBrightness).getValue());
        assertEquals(true, run(module::recoverScreenBrightness).getValue());
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // In automatic mode the getter answers -1.
        assertEquals(-1, run(module::getScreenBrightness).getValue());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stream is set to max / 2 with integer division, so for a max of 15 it becomes 7 and
        // getVolume answers 7 / 15, about 0.467, not 0.5.
        module.setVolume(0.5);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals((float) (max / 2) / max, (Float) run(module::getVolume).getValue(), 1e-6);
        // A headset plugged in (state 1) sends route 2; becoming noisy sends route 1.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(2, lastEvent("systemRouteUpdate").getInt("route"));
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(1, lastEvent("systemRouteUpdate").getInt("route"));
        broadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3));
        // The music stream's new level 3 is sent as a fraction of the stream maximum.
        assertEquals(3.0 / max, lastEvent("systemVolumeUpdate").getDouble("volume"), 1e-6);

        // setOrientation resolves the orientation it set; landscape also hides the status bar
        // through SYSTEM_UI_FLAG_FULLSCREEN.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                run(p -> module.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p)).getValue());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, run(module::getOrientation).getValue());
        View decor = activity.getWindow().getDecorView();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        run(p -> module.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p));
        // Portrait clears FULLSCREEN and leaves only LAYOUT_FULLSCREEN.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.getSystemUiVisibility());
        // SENSOR is rejected with code "2".
        assertEquals("2", run(p -> module.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR, p)).getCode());

        ReactInitManager.getInstance().getReactInstanceManager(context.getProjectID()).onHostDestroy(activity);
        // Without an activity, getOrientation rejects with code "1" and getScreenBrightness with
        // "not attached activity".
        assertEquals("1", run(module::getOrientation).getCode());
        assertEquals("not attached activity", run(module::getScreenBrightness).getMessage());

        // a reload destroys the context: its receivers send no more
        ReactInitManager.getInstance().getReactInstanceManager(context.getProjectID()).destroy();
        // Counted after the destroy; a headset broadcast afterwards must leave the count
        // unchanged.
        int sent = context.getJSCalls().size();
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(sent, context.getJSCalls().size());
    }

    /** Calls the method and runs the main looper, where the module does its window work. */
    private static PromiseImpl run(Consumer<Promise> method) {
        PromiseImpl promise = new PromiseImpl();
        method.accept(promise);
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    /**
     * The receivers run on the main looper, so idling delivers the intent before the events are
     * read.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the newest JS call is the named event, so any other call sent after it breaks
     * the check.
     */
    private ReadableMap lastEvent(String name) {
        List<ReactContext.JSCall> calls = context.getJSCalls();
        ReactContext.JSCall last = calls.get(calls.size() - 1);
        assertEquals(name, last.args[0]);
        return (ReadableMap) last.args[1];
    }
}
