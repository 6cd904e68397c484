/*
 * Builds a VideoResourceManager, a VideoPlayerViewManager and a UIManagerModule over one
 * ReactApplicationContext, then checks player and view behaviour by reading the events that
 * context records as JavaScript calls. setUp scripts each MediaPlayer created during a test
 * through Robolectric's shadow registry and keeps the shadows in creation order, so players.get(0)
 * belongs to the test's first createPlayer. Most steps idle the main looper before reading events
 * so the scripted player callbacks have run.
 */
package com.garronix.react.modules.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evsafen.sdk.utils.ThreadUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The video player jobs on a React context built as the host builds it, with the module and view
 * manager of VideoPlayerPackage, playing a short WAV through Robolectric's MediaPlayer (scripted as
 * a 3 s, 1920x1080 video that renders its first frame at 10 ms).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerTest {

    /**
     * Tag under which views are created; every receiveEvent call is expected to carry it.
     */
    private static final int TAG = 7;

    private ReactApplicationContext context;
    private VideoResourceManager module;
    private VideoPlayerViewManager manager;
    private UIManagerModule uiManager;
    /**
     * Shadows of created players, in the order the create listener saw them.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private String url;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app, "video");
        VideoPlayerPackage pkg = new VideoPlayerPackage();
        module = (VideoResourceManager) pkg.createNativeModules(context).get(0);
        List<ViewManager> managers = pkg.createViewManagers(context);
        manager = (VideoPlayerViewManager) managers.get(0);
        uiManager = new UIManagerModule(context, managers);

        url = Uri.fromFile(writeWav(new File(app.getCacheDir(), "clip.wav"))).toString();
        // 3000 ms duration and no preparation delay; the rendering-start info fires 10 ms into
        // playback.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
        info.scheduleInfoAtOffset(10, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // The shadow has no video size of its own, so its fields are set to make a 1920x1080
            // video.
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", 1080);
            players.add(shadow);
        });
    }

    @Test
    public void createSetUrlPrepareAndReleaseAreBroadcast() {
        int id = createPlayer();
        module.setVideoUrl(id, url);
        module.prepare(id);
        idle();
        assertEquals(Arrays.asList(0, 1, 2), codes("playerPrepareUpdate", "code"));

        module.releasePlayer(id);
        // Releasing removes the player from the shared INSTANCES map, so binding a view to its id
        // afterwards is rejected.
        assertNull(IjkVideoPlayer.INSTANCES.get(id));
        WritableMap source = Arguments.createMap();
        source.putString("url", url);
        source.putInt("playerid", id);
        PromiseImpl released = new PromiseImpl();
        manager.setVideoResource((SimpleVideoView) uiManager.createView(TAG, manager.getName()), source, released);
        assertEquals("player is null", released.getCode());

        // unknown ids are ignored
        int calls = context.getJSCalls().size();
        module.setVideoUrl(999, url);
        module.prepare(999);
        module.releasePlayer(999);
        assertEquals(calls, context.getJSCalls().size());

        // a source that cannot be opened
        ShadowMediaPlayer.addException(DataSource.toDataSource("file:///missing.mp4"), new IOException());
        int other = createPlayer();
        module.setVideoUrl(other, "file:///missing.mp4");
        module.prepare(other);
        // Read without idling: the failure is already sent when prepare returns.
        ReadableMap error = (ReadableMap) last("playerPrepareUpdate").args[1];
        assertEquals(1, error.getInt("code"));
        assertEquals("resource invalidate", error.getString("remark"));
    }

    @Test
    public void resolutionIsSwappedForRotationAndRejectedWithoutAVideo() {
        // The error code tells an unknown id (9) from a known player that has no video yet (8).
        assertEquals("9", resolution(999).getCode());
        int id = createPlayer();
        assertEquals("8", resolution(id).getCode());

        module.setVideoUrl(id, url);
        module.prepare(id);
        idle();
        // A 90-degree rotation swaps the reported sides: the 1920x1080 video reads as 1080 wide
        // and 1920 high.
        players.get(0).invokeInfoListener(IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED, 90);
        ReadableMap size = (ReadableMap) resolution(id).getValue();
        assertEquals(1080, size.getInt("width"));
        assertEquals(1920, size.getInt("height"));
    }

    @Test
    public void videoViewFitsTheVideoByFillMode() {
        SimpleVideoView view = boundAndPrepared();
        View texture = view.getChildAt(0);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        // Default fit keeps the width 1080; height 1080 × 1080 / 1920 = 607.5 becomes 607, centred
        // with top margin (1920 − 607) / 2 = 656.
        assertEquals(Arrays.asList(0, 656, 1080, 607), box(texture));

        manager.setFillMode(view, (String) manager.getConstants().get("playerFillModeAspectFill"));
        view.updateLayout(false);
        // Aspect fill keeps the height 1920, so width is 1920 × 1920 / 1080 = 3413 and left margin
        // (1080 − 3413) / 2 = −1166 crops both sides.
        assertEquals(Arrays.asList(-1166, 0, 3413, 1920), box(texture));

        manager.setFillMode(view, (String) manager.getConstants().get("playerFillModeResize"));
        view.updateLayout(false);
        // Resize stretches the texture to the view's own 1080x1920 with no margins.
        assertEquals(Arrays.asList(0, 0, 1080, 1920), box(texture));
    }

    @Test
    public void boundPlayerPlaysPausesSeeksAndReportsToTheView() throws Exception {
        SimpleVideoView view = boundAndPrepared();
        PromiseImpl duration = new PromiseImpl();
        manager.getDuration(view, duration);
        // Duration comes from the scripted 3000 ms media info.
        assertEquals(3000.0, duration.getValue());

        // held until start has set PLAYING: the updater runs on another thread and stops when it
        // sees any other state
        Looper progress = ThreadUtils.getBackgroundHandler().getLooper();
        shadowOf(progress).pause();
        manager.start(view);
        // Runs the updater's first report, then one second of playback, then its next report:
        // positions 10 and 1010 ms.
        shadowOf(progress).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(progress).idle();
        assertEquals(Arrays.asList(10, 1010), codes("topProgressUpdate", "progress"));
        manager.pause(view);

        // buffering while paused is not reported, nor is playing after it
        players.get(0).invokeInfoListener(IMediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        players.get(0).invokeInfoListener(IMediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        manager.pause(view);
        assertEquals(Arrays.asList(1, 2, 3, 4), codes("topStatusUpdate", "code"));
        assertEquals(Arrays.asList(0), codes("topErrorUpdate", "code"));

        // A negative target and one past the 3000 ms duration are refused at once, with codes 1
        // and 2.
        assertEquals(1, seek(view, -1, new CountingPromise()).getInt("code"));
        assertEquals(2, seek(view, 3001, new CountingPromise()).getInt("code"));
        CountingPromise done = new CountingPromise();
        seek(view, 1000, done);
        // Seeks the player directly while the manager's seek to 1000 is pending; that pending
        // promise must still resolve once, with code 0.
        view.getVideoPlayer().seekTo(0);
        idle();
        assertEquals(0, ((ReadableMap) done.getValue()).getInt("code"));
        assertEquals(1, done.resolved);

        manager.start(view);
        // Four seconds is longer than the 3 s clip, so playback runs to its end and the statuses
        // that follow are recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 5, 3, 8), codes("topStatusUpdate", "code"));

        // a seek that replaces a pending one: the player completes once, both settle
        CountingPromise first = new CountingPromise();
        CountingPromise second = new CountingPromise();
        // Issued before the first seek has completed, so it replaces it.
        manager.seekTo(view, 500, first);
        manager.seekTo(view, 800, second);
        idle();
        assertEquals(1, first.resolved);
        assertEquals(1, second.resolved);

        Map exported = manager.getExportedCustomDirectEventTypeConstants();
        // Every view event must name this test's view tag and an event type the manager exports.
        for (ReactContext.JSCall call : context.getJSCalls()) {
            if (call.method.equals("receiveEvent")) {
                assertEquals(TAG, call.args[0]);
                assertTrue(call.args[1] + " exported", exported.containsKey(call.args[1]));
            }
        }
        // Checked on its own since the recorded calls need not include a buffering update.
        assertTrue(exported.containsKey(JSEvents.Name.BUFFERING_UPDATE.top));
    }

    /** Counts every resolve, also those after the first. */
    private static class CountingPromise extends PromiseImpl {
        /**
         * Number of resolve calls so far, so a second resolve of one promise shows up.
         */
        int resolved;

        @Override
        public synchronized void resolve(Object value) {
            resolved++;
            super.resolve(value);
        }
    }

    private SimpleVideoView boundAndPrepared() {
        // Creates a player, binds a new view to it by url and id, and prepares it, so tests start
        // from a view whose player knows its size and duration.
        int id = createPlayer();
        SimpleVideoView view = (SimpleVideoView) uiManager.createView(TAG, manager.getName());
        WritableMap source = Arguments.createMap();
        source.putString("url", url);
        source.putInt("playerid", id);
        PromiseImpl bound = new PromiseImpl();
        manager.setVideoResource(view, source, bound);
        assertEquals("succ", bound.getValue());
        module.prepare(id);
        idle();
        return view;
    }

    private int createPlayer() {
        PromiseImpl created = new PromiseImpl();
        module.createVideoPlayer(created);
        // The player id comes from the map createVideoPlayer resolves with.
        return ((ReadableMap) created.getValue()).getInt("playerid");
    }

    private PromiseImpl resolution(int id) {
        PromiseImpl promise = new PromiseImpl();
        module.getResolution(id, promise);
        return promise;
    }

    private ReadableMap seek(SimpleVideoView view, double time, PromiseImpl promise) {
        manager.seekTo(view, time, promise);
        // Returns whatever the promise holds right away; for a seek still pending the caller
        // ignores it.
        return (ReadableMap) promise.getValue();
    }

    private static List<Integer> box(View view) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Left and top margins with the laid-out size, the values the fill modes set.
        return Arrays.asList(p.leftMargin, p.topMargin, view.getWidth(), view.getHeight());
    }

    /** The value of key in each event of that name sent to JavaScript, as an int. */
    private List<Integer> codes(String event, String key) {
        List<Integer> values = new ArrayList<>();
        for (ReactContext.JSCall call : context.getJSCalls()) {
            // Module events go through emit with the name first; view events go through
            // receiveEvent with the view tag first, so their name is one place further.
            int at = call.method.equals("emit") ? 0 : 1;
            if (event.equals(call.args[at])) {
                ReadableMap map = (ReadableMap) call.args[at + 1];
                // code is stored as an int, other keys such as progress as strings.
                values.add(key.equals("code") ? map.getInt(key) : Integer.parseInt(map.getString(key)));
            }
        }
        return values;
    }

    private ReactContext.JSCall last(String event) {
        List<ReactContext.JSCall> calls = context.getJSCalls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            // Looks only at the first argument, so it finds emit events, not view events.
            if (event.equals(calls.get(i).args[0])) {
                return calls.get(i);
            }
        }
        throw new AssertionError("no " + event);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A tenth of a second of 8 kHz 8-bit mono silence. */
    private static File writeWav(File file) throws IOException {
        // 800 one-byte samples at 8000 Hz make 0.1 s.
        int samples = 800;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian while WAV fields are little-endian, hence each
            // reverseBytes; the RIFF size is the 36 header bytes after it plus the data.
            out.writeInt(Integer.reverseBytes(36 + samples));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 (PCM) and one channel.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            // Byte rate equals the sample rate because each sample is one byte on one channel.
            out.writeInt(Integer.reverseBytes(8000));
            // Block align of 1 byte and 8 bits per sample.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples));
            out.write(new byte[samples]);
        }
        return file;
    }
}
