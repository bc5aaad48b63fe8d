/*
 * Plays a 200 ms beep on the notification stream at full volume and a 200 ms vibration, each only
 * while its flag is on. Both flags start true and only updatePrefs reloads them from the
 * "SpeedLimit" preferences, so a switch changed in settings takes effect only after updatePrefs is
 * called again.
 */
package valnorex.android.speedlimit2;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Short tone and vibration for a speed over the limit. Each runs only while its switch,
 * KEY_PLAY_BEEP or KEY_VIBRATE in the "SpeedLimit" preferences, is on (default on).
 */
public class BeepManager {
    private static final int BEEP_MILLIS = 200;

    private final Context context;
    private boolean playBeep = true;
    private boolean vibrate = true;
    private ToneGenerator toneGenerator;

    public BeepManager(Context context) {
        this.context = context;
    }

    public void updatePrefs() {
        SharedPreferences sp = context.getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
        playBeep = sp.getBoolean(Constants.KEY_PLAY_BEEP, true);
        vibrate = sp.getBoolean(Constants.KEY_VIBRATE, true);
    }

    public void playBeepSoundAndVibrate() {
        if (playBeep) {
            // The ToneGenerator is created on the first beep and reused for every later one.
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(BEEP_MILLIS);
        }
    }
}
