/*
 * Robolectric tests of GPSService. Each test builds the service with buildService, cancels its
 * real timer and runs ticks by hand through CustomTimerTask, while GPS fixes arrive through the
 * shadow LocationManager. Results are read from the speed, archive and stop broadcasts, status
 * notification 123, the overlay button, the tone and vibrator shadows and the TextToSpeech shadow.
 * The limit comes from the "SpeedLimit" preferences, 60 when none is saved, and the margin from
 * the static Constants.delta.
 */
package valnorex.android.speedlimit2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

import valnorex.android.speedlimit2.activity.SelectSpeedActivity;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Granted first so the service can register for location updates; simulateLocation reaches
        // only registered listeners.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Constants.delta is static and SettingsActivity changes it, so every test resets it to 15
        // and the threshold stays limit plus 15.
        Constants.delta = 15;
    }

    /**
     * Only Boolean and Integer values are handled; any other type fails the Integer cast.
     */
    private void save(String key, Object value) {
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences("SpeedLimit", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putInt(key, (Integer) value);
        // commit writes synchronously, so a service built afterwards reads the new value.
        editor.commit();
    }

    private GPSService start(String extra, String value) {
        Intent intent = new Intent(app, GPSService.class);
        if (extra != null) intent.putExtra(extra, value);
        GPSService service = Robolectric.buildService(GPSService.class, intent).create().startCommand(0, 1).get();
        service.timer.cancel(); // the tests run the ticks themselves
        // Runs the work the service posted to the main looper while starting, such as building the
        // overlay.
        shadowOf(getMainLooper()).idle();
        return service;
    }

    private void command(GPSService service, Intent intent) {
        // Calls onStartCommand directly with a new start id, as a later startService would.
        service.onStartCommand(intent, 0, 2);
        shadowOf(getMainLooper()).idle();
    }

    private void drive(float metersPerSecond) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(metersPerSecond);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
    }

    private void tick(GPSService service) {
        // A fresh task per tick is enough because the task keeps its state in the outer service.
        service.new CustomTimerTask().run();
        shadowOf(getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private Notification statusNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
    }

    @Test
    public void eachTickBroadcastsTheFixSpeedInKmH() {
        GPSService service = start(null, null);
        drive(20f);
        tick(service);
        List<Intent> speeds = broadcasts(GPSService.BROADCAST_PING_SPEED);
        // 20 m/s times 3.6 gives 72 km/h.
        assertEquals(72, speeds.get(speeds.size() - 1).getIntExtra("speed", -1));
    }

    @Test
    public void archiveSendsTheNewest150OldestFirst() {
        GPSService service = start(null, null);
        // Each tick records speedLast, so 180 ticks store the values 0 to 179.
        for (int i = 0; i < 180; i++) {
            service.speedLast = i;
            tick(service);
        }
        command(service, new Intent().putExtra("archive", "true"));
        int[] sent = broadcasts(GPSService.BROADCAST_PING_ARCHIVE).get(0).getIntArrayExtra("speeds");
        int[] newest = new int[150];
        // 180 minus 150 leaves the newest values 30 to 179, sent oldest first.
        for (int i = 0; i < 150; i++) newest[i] = 30 + i;
        assertArrayEquals(newest, sent);
    }

    @Test
    public void beepsAndVibratesAboveLimitPlusDeltaAtMostOncePer500ms() throws InterruptedException {
        save("speed", 75);
        start(null, null);
        // 25 m/s is 90 km/h, exactly 75 plus 15, so a beep needs a speed strictly above limit plus
        // delta.
        drive(25f); // 90 km/h: limit + delta exactly
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        // 25.5 m/s is 91.8 km/h. Two such fixes close together give one tone, because beeps are at
        // least 500 ms apart.
        drive(25.5f);
        drive(25.5f);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Waiting past 500 ms allows the next fix to beep again.
        Thread.sleep(510);
        drive(25.5f);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void beepAndVibrationFollowTheirSwitches() {
        save(Constants.KEY_PLAY_BEEP, false);
        save(Constants.KEY_VIBRATE, false);
        start(null, null);
        // 40 m/s is 144 km/h, far over the default limit of 60, yet with both switches off nothing
        // may sound or vibrate.
        drive(40f);
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    private int colorOf(Button button) {
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    @Test
    public void overlayShowsSpeedAndLimitInThreeColoursAndOpensTheChooser() {
        GPSService service = start(null, null);
        tick(service); // speed 0 drawn while no button is shown
        command(service, new Intent().putExtra("showSpeed", "show"));
        Button button = service.buttonView.findViewById(R.id.button2);
        tick(service);
        // The button text is the speed followed by the limit in brackets, here the default limit
        // of 60.
        assertEquals("0 (60)", button.getText().toString());
        // With limit 60 and delta 15: 0 km/h is light green, 72 (over 60 but within 75) is dark
        // green, and 90 (over 75) is light red.
        assertEquals(app.getColor(android.R.color.holo_green_light), colorOf(button));
        drive(20f);
        tick(service);
        assertEquals("72 (60)", button.getText().toString());
        assertEquals(app.getColor(android.R.color.holo_green_dark), colorOf(button));
        drive(25f);
        tick(service);
        assertEquals(app.getColor(android.R.color.holo_red_light), colorOf(button));

        // Tapping the overlay opens the limit chooser.
        button.performClick();
        assertEquals(SelectSpeedActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        drive(10f);
        service.new CustomTimerTask().run(); // posts a redraw that runs after the hide
        // Handling the hide idles the looper, so the pending redraw runs after the overlay is
        // gone; it must not throw or bring buttonView back.
        command(service, new Intent().putExtra("showSpeed", "hide"));
        assertNull(service.buttonView);
    }

    @Test
    public void overlayFollowsThePopupWindowSetting() {
        // With popup windows switched off, even an explicit show request must leave no overlay.
        save(Constants.SETTINGS_POPUP_WINDOW, false);
        save(Constants.SETTINGS_VOICE_ALERTS, true);
        assertNull(start("showSpeed", "show").buttonView);
    }

    @Test
    public void limitIsSavedAndRestoredByTheNextService() {
        GPSService service = start(null, null);
        // An int "speed" extra changes the limit and saves it, so a service started later shows it
        // in its notification title.
        command(service, new Intent().putExtra("speed", 90));
        assertEquals(90, app.getSharedPreferences("SpeedLimit", Context.MODE_PRIVATE).getInt("speed", 0));
        start(null, null);
        assertEquals("Speed 90", statusNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stopExtraSpeaksBroadcastsAndRemovesEverything() {
        GPSService service = start("showSpeed", "show");
        drive(10f);
        command(service, new Intent().putExtra("stop", "stop"));

        assertEquals(app.getString(R.string.sound_app_stopped), shadowOf(service.speech).getLastSpokenText());
        // The stop broadcast carries the last speed: 10 m/s times 3.6 gives 36.
        assertEquals(36, broadcasts(GPSService.BROADCAST_PING_STOP).get(0).getIntExtra("speed", -1));
        assertNull(statusNotification());
        assertNull(service.buttonView);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // No listener may stay registered, so no more fixes reach the stopped service.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fiveMinutesWithoutMovementOrWithoutFixStop() {
        GPSService still = start(null, null);
        // Moving the last-movement time back by more than TIME_TO_LIVE makes the next tick treat
        // the car as standing still for too long.
        still.timerMilisecForStop -= Constants.TIME_TO_LIVE + 1000;
        tick(still);
        assertTrue(shadowOf(still).isStoppedBySelf());

        GPSService noFix = start(null, null);
        // timerMilisecOld is moved back the same way to simulate no fix within TIME_TO_LIVE.
        noFix.timerMilisecOld -= Constants.TIME_TO_LIVE + 1000;
        tick(noFix);
        assertTrue(shadowOf(noFix).isStoppedBySelf());
        // Each of the two stops sends exactly one stop broadcast.
        assertEquals(2, broadcasts(GPSService.BROADCAST_PING_STOP).size());

        GPSService moving = start(null, null);
        // A fresh fix while moving keeps the timers current, so a tick must not stop the service.
        drive(10f);
        tick(moving);
        assertFalse(shadowOf(moving).isStoppedBySelf());
    }

    @Test
    public void speaksStartOnlyWhileVoiceAlertsAreOn() {
        GPSService service = start(null, null);
        // The start message is spoken from the init callback, not when the service is created.
        shadowOf(service.speech).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertEquals(app.getString(R.string.sound_app_started), shadowOf(service.speech).getLastSpokenText());

        save(Constants.SETTINGS_VOICE_ALERTS, false);
        GPSService silent = start(null, null);
        shadowOf(silent.speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        command(silent, new Intent().putExtra("stop", "stop"));
        // With voice alerts off, not even the stop message is spoken.
        assertNull(shadowOf(silent.speech).getLastSpokenText());
    }

    @Test
    public void foregroundAndStatusNotificationWhoseExitStopsTheService() {
        GPSService service = start(null, null);
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon()); // Android 8+ rejects one without
        Notification status = statusNotification();
        assertEquals("Speed 60", status.extras.getString(Notification.EXTRA_TITLE));
        Notification.Action exit = status.actions[0];
        assertEquals(app.getString(R.string.btn_exit), exit.title.toString());

        // The exit action wraps an intent addressed to the service; passing it back through
        // onStartCommand must stop the service.
        command(service, shadowOf(exit.actionIntent).getSavedIntent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
