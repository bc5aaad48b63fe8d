/*
 * Holds the preference keys, the preferences file name and log tag, and the tuning numbers and
 * colors used across the app. delta is the allowance over the limit before GPSService beeps or
 * colors the overlay red. It is a mutable static, so a change applies to every later comparison.
 */
package valnorex.android.speedlimit2;

public class Constants {
    public static final String KEY_PLAY_BEEP = "KEY_PLAY_BEEP";
    public static final String KEY_VIBRATE = "KEY_VIBRATE";
    public static final String SETTINGS_POPUP_WINDOW = "SETTINGS_POPUP_WINDOW";
    public static final String SETTINGS_DELTA_SPEED = "SETTINGS_DELTASPEED";
    public static final String SETTINGS_VOICE_ALERTS = "SETTINGS_VOICE_ALERTS";
    public static final String SETTINGS_SHOW_COLOR = "SETTINGS_SHOW_COLOR";
    public static final String SETTINGS_SHOW_BACKGROUND = "SETTINGS_SHOW_BACKGROUND";
    public static final String SETTINGS_SHOW_POSITION_X = "SETTINGS_SHOW_POSITION_X";
    public static final String SETTINGS_SHOW_POSITION_Y = "SETTINGS_SHOW_POSITION_Y";
    public static final String BLUETOOTH_STARTED = "BLUETOOTH_STARTED";
    public static final String naviAppName = "naviAppName";
    public static final String tag = "SpeedLimit";

    /**
     * GPSService trims its archive to 150 entries once it passes 200, so trimming happens in
     * batches and not on every tick.
     */
    public static final int ARCHIVE_MAX_SIZE = 150;
    public static final int ARCHIVE_DELETE_SIZE = 200;

    public static int delta = 15;

    public static final int COLOR_RED = 0x55FE4444;
    public static final int COLOR_WHITE = 0x55FFFFFF;
    public static final int COLOR_BLACK = 0x55000000;

    /**
     * Five minutes in milliseconds; GPSService stops after this long without a nonzero speed or
     * without a fix.
     */
    public static final int TIME_TO_LIVE = 1000 * 60 * 5; // for GPS service

    public static final int[] speeds = new int[]{20, 40, 50, 60, 70, 90, 110};


}
