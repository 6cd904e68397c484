/*
 * Plays clips downloaded from a local backend server through the media player module. The test
 * checks that queued clips are listed from highest level first and that a lower queued clip plays
 * after the current one ends. It also checks pause, resume, dropping the current clip and stopping
 * everything, and the errors for a clip that fails to open, a missing file and level 10.
 * ShadowMediaPlayer makes every clip last 1000 ms, and the main looper is advanced through idle so
 * positions and completions move. The helpers current and list read the module's state through its
 * promise getters and treat a null value as empty.
 */
package com.obdetro.react.modules.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.obdetro.react.modules.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerModuleTest {

    /**
     * Kept as a field so the play, current and list helpers can reach the module.
     */
    private MediaPlayerModule module;

    @Test
    public void playsDownloadedClipsByPriorityWithPauseSkipAndStop() throws Exception {
        ReactContext context = StartApp.reactContext();
        module = JsSide.module(context, "MediaPlayerModule");
        File data = Files.createTempDirectory("media").toFile();
        // Every clip is the same silent WAV; only the injected exception makes bad.wav fail.
        for (String name : new String[]{"a", "b", "c", "d", "bad"}) {
            Files.write(new File(data, name + ".wav").toPath(), wav());
        }
        // Robolectric's player plays any clip for a second; the bad clip cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Each player the module makes is recorded, so the last one can be checked for release. A
        // copy-on-write list can be appended to while the test reads it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        try (BackendServer server = new BackendServer(data).start()) {
            String a = server.url("/a.wav");
            String b = server.url("/b.wav");
            String c = server.url("/c.wav");
            String bad = server.url("/bad.wav");
            // The test expects the download of a URL in the app's media directory under the MD5 of
            // that URL. Opening that file then throws "not audio".
            File badFile = new File(context.getDir("media", Context.MODE_PRIVATE), Md5Utils.md5(bad));
            ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.fromFile(badFile)),
                    new IOException("not audio"));

            PromiseImpl playA = play(a, 5);
            JsSide.waitFor(() -> a.equals(current().get("url")));
            // The 1000 ms duration comes from the media info set above.
            assertEquals(1000.0, current().get("duration"));
            PromiseImpl playB = play(b, 3);
            PromiseImpl playC = play(c, 7);
            JsSide.waitFor(() -> list().size() == 2);
            // a (level 5) keeps playing; the queue lists c (7) before b (3).
            assertEquals(Arrays.asList(c, b), list());

            // stopMedia pauses: the position stays the same over the next 300 ms and moves again
            // after resume.
            module.stopMedia();
            idle(300);
            double pausedAt = (Double) current().get("currentPosition");
            idle(300);
            assertEquals(pausedAt, current().get("currentPosition"));
            module.resumeMedia();
            idle(300);
            assertTrue((Double) current().get("currentPosition") > pausedAt);

            module.dropCurrentMedia();
            // Dropping the current clip rejects its promise with DROPPED, and the highest queued
            // clip, c, starts.
            assertEquals("DROPPED", JsSide.settled(playA).getCode());
            JsSide.waitFor(() -> c.equals(current().get("url")));
            // 1000 ms is a full clip, so c completes, its promise resolves and b follows.
            idle(1000);
            JsSide.settled(playC);
            assertTrue(playC.isResolved());
            JsSide.waitFor(() -> b.equals(current().get("url")));

            PromiseImpl playD = play(server.url("/d.wav"), 9);
            // d at level 9 takes over from b, whose promise is rejected with DROPPED.
            assertEquals("DROPPED", JsSide.settled(playB).getCode());
            JsSide.waitFor(() -> server.url("/d.wav").equals(current().get("url")));

            // Paused with nothing playing, a clip that fails to open gives way to the next one.
            module.stopAndDropAllMedia();
            assertEquals("DROPPED", JsSide.settled(playD).getCode());
            module.stopMedia();
            PromiseImpl playBad = play(bad, 6);
            PromiseImpl playAAgain = play(a, 2);
            JsSide.waitFor(() -> list().size() == 2);
            module.resumeMedia();
            // The failed open rejects only that clip's promise, with the exception's message, and
            // a plays next.
            assertEquals("not audio", JsSide.settled(playBad).getMessage());
            JsSide.waitFor(() -> a.equals(current().get("url")));
            // a is not downloaded again: the file fetched for the first play of that URL is
            // reused.
            assertEquals(1, server.received("/a.wav").size());

            PromiseImpl queued = play(c, 1);
            JsSide.waitFor(() -> list().size() == 1);
            module.stopAndDropAllMedia();
            assertEquals("DROPPED", JsSide.settled(playAAgain).getCode());
            assertEquals("DROPPED", JsSide.settled(queued).getCode());
            // the queued clip's player (the last one made) is released too
            JsSide.waitFor(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.END);
            assertEquals("NO_CURRENT_AUDIO", answer(p -> module.getCurrentAudioInfo(p)).getCode());
            assertEquals("NO_AUDIO", answer(p -> module.getAudioList(p)).getCode());

            // A file the server lacks rejects the play; this stays inside the try because the
            // server must still answer.
            assertEquals("Error code", JsSide.settled(play(server.url("/none.wav"), 5)).getCode());
        }
        PromiseImpl wrongLevel = play("http://media.example/x.wav", 10);
        // Not awaited: level 10 is rejected at once, before any download.
        assertFalse(wrongLevel.isResolved());
        assertEquals("ERROR_LEVEL", wrongLevel.getCode());
    }

    private PromiseImpl play(String url, int level) {
        PromiseImpl promise = new PromiseImpl();
        module.playAudio(url, level, promise);
        return promise;
    }

    private HashMap<String, Object> current() {
        Object value = answer(p -> module.getCurrentAudioInfo(p)).getValue();
        return value == null ? new HashMap<String, Object>() : ((WritableNativeMap) value).toHashMap();
    }

    private List<Object> list() {
        Object value = answer(p -> module.getAudioList(p)).getValue();
        return value == null ? Arrays.asList() : ((WritableNativeArray) value).toArrayList();
    }

    /** The promise of a call that settles it at once. */
    private static PromiseImpl answer(Consumer<PromiseImpl> call) {
        PromiseImpl promise = new PromiseImpl();
        call.accept(promise);
        return promise;
    }

    /** Lets the player's thread take what was posted to it, then advances the clock. */
    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(100);
    }

    /** A tenth of a second of 8 kHz 8-bit mono silence as a WAV file. */
    private static byte[] wav() {
        int samples = 800;
        // A 44-byte header: the RIFF size is 36 + 800, and the fmt chunk is 16 bytes of PCM format
        // 1. It is 1 channel at 8000 Hz with 8000 bytes per second, block align 1 and 8 bits,
        // followed by a data chunk of 800 bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            // 0x80 is the midpoint of unsigned 8-bit PCM, so the samples are silence.
            wav.put((byte) 0x80);
        }
        return wav.array();
    }
}
