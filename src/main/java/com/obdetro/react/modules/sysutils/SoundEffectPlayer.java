/*
 * Keeps one process-wide instance with a lazily built tone generator, and plays a 100 ms beep at
 * full volume on the system stream. play is synchronized, so concurrent calls cannot build two
 * generators.
 */
package com.obdetro.react.modules.sysutils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.evsafen.sdk.utils.Logger;

/**
 * Plays the short feedback beep of SysUtilsModule.playSoundEffect on the system stream.
 */
public class SoundEffectPlayer {

    private static final String TAG = "SoundEffectPlayer";
    private static final int BEEP_MS = 100;
    private static final SoundEffectPlayer INSTANCE = new SoundEffectPlayer();

    private ToneGenerator toneGenerator;

    private SoundEffectPlayer() {
    }

    /**
     * Every call returns the same instance, whatever context is passed.
     */
    public static SoundEffectPlayer getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void play() {
        try {
            // Built on the first play and then kept, so later beeps reuse it.
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
            }
            // startTone returns at once, and the tone stops on its own after BEEP_MS.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        } catch (RuntimeException e) {
            // no audio output available
            Logger.e(TAG, "play sound effect failed", e);
        }
    }
}
