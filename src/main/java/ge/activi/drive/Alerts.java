/*
 * Turns the radar's camera events into a tone, a vibration and, when it can, Georgian speech; each
 * public method picks these and hands them to play, which checks the three volatile switches.
 * Speech waits for the asynchronous TextToSpeech start to reach onInit, so alerts before then are
 * tone and vibration only. release frees both players.
 */
package ge.activi.drive;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/** Tone, Georgian speech and vibration for the radar's camera events. */
final class Alerts implements TextToSpeech.OnInitListener {
    private static final Locale GEORGIAN = new Locale("ka", "GE");

    volatile boolean sound = true;
    volatile boolean voice = true;
    volatile boolean vibrate = true;

    private final TextToSpeech tts;
    /**
     * Made once at full volume on the music stream and reused by every alert until release.
     */
    private final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    private final Vibrator vibrator;
    /** True once TextToSpeech has started and took Georgian. */
    private volatile boolean ready;

    Alerts(Context ctx) {
        vibrator = ctx.getSystemService(Vibrator.class);
        tts = new TextToSpeech(ctx, this);
    }

    @Override
    public void onInit(int status) {
        // setLanguage returns LANG_AVAILABLE or a higher country or variant match when Georgian
        // can be spoken; the negative codes for missing or unsupported data leave ready false.
        ready = status == TextToSpeech.SUCCESS
                && tts.setLanguage(GEORGIAN) >= TextToSpeech.LANG_AVAILABLE;
    }

    boolean hasVoice() { return ready; }

    void warn(String text) { play(ToneGenerator.TONE_PROP_BEEP, 200, text, new long[]{0, 200}); }

    void zone(String text) { play(ToneGenerator.TONE_PROP_BEEP2, 400, text, new long[]{0, 300, 150, 300}); }

    /** The most urgent: the longest tone and three pulses. */
    void over(String text) {
        play(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 800, text, new long[]{0, 500, 150, 500, 150, 500});
    }

    /** One short tone, nothing spoken. */
    void exit() { play(ToneGenerator.TONE_PROP_ACK, 150, null, null); }

    private void play(int toneType, int ms, String text, long[] pattern) {
        if (sound) tone.startTone(toneType, ms);
        // QUEUE_FLUSH cuts off any phrase still playing, so the newest event is spoken at once.
        if (voice && ready && text != null) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "radar");
        if (vibrate && pattern != null && vibrator != null) {
            // The pattern starts with a 0 ms wait, then alternates buzz and pause; zone gives 300
            // on, 150 off, 300 on, and -1 plays it once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        }
    }

    void release() {
        tts.shutdown();
        tone.release();
    }
}
