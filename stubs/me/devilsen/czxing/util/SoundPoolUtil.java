package me.devilsen.czxing.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Stand-in for the code-scanner library (not served): the short beep after a code is read,
 * made by Android's ToneGenerator.
 */
public class SoundPoolUtil {
    private static final int BEEP_MS = 150;
    private ToneGenerator toneGenerator;

    /**
     * The context goes unused; the library loads its beep into a SoundPool.
     */
    public void loadDefault(Context context) {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    }

    public void play() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        }
    }

    public void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
