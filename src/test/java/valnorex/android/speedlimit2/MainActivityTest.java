/*
 * Robolectric tests of MainActivity. Before each test the limit 90 and delta 10 are saved and the
 * screen is taken through create, start and resume. The tests check the limit list, speed text,
 * chart scale, ad view, the intents sent to GPSService and how the screen reacts to its speed,
 * archive and stop broadcasts.
 */
package valnorex.android.speedlimit2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import valnorex.android.speedlimit2.activity.MainActivity;
import valnorex.android.speedlimit2.activity.SettingsActivity;
import valnorex.android.speedlimit2.model.Speed;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() {
        // Constants.delta is 15 but the chart top checked below is 90 plus the saved 10, so the
        // chart takes the saved delta.
        Constants.delta = 15;
        app.getSharedPreferences("SpeedLimit", Context.MODE_PRIVATE).edit()
                .putInt("speed", 90).putInt("SETTINGS_DELTASPEED", 10).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.destroy(); // cancels the screen's 30 s timer
    }

    private ChartView chart() {
        return activity.findViewById(R.id.chart);
    }

    /**
     * Each call removes one intent from Robolectric's queue of started services, so repeated calls
     * walk through them in order.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void opensWithLimitsSpeedChartAdAndStartsTheService() {
        assertEquals("0", ((TextView) activity.findViewById(R.id.speedView)).getText().toString());
        ListView list = activity.findViewById(R.id.listView1);
        // The list mirrors Constants.speeds, with only the saved limit of 90 marked as selected.
        assertEquals(7, list.getCount());
        for (int i = 0; i < 7; i++) {
            Speed speed = (Speed) list.getItemAtPosition(i);
            assertEquals(Constants.speeds[i], speed.getSpeed());
            assertEquals(speed.getSpeed() == 90, speed.isSelected());
        }
        assertEquals(100, chart().maxSpeed); // saved limit + saved delta
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);

        // The first intent starts GPSService; the next one asks it to hide the overlay and send
        // its archive.
        assertEquals(GPSService.class.getName(), nextService().getComponent().getClassName());
        Intent onStart = nextService();
        assertEquals("hide", onStart.getStringExtra("showSpeed"));
        assertEquals("true", onStart.getStringExtra("archive"));

        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The overlay permission screen is opened for a result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void pickingALimitSavesItMovesTheHighlightAndTellsTheService() {
        ListView list = activity.findViewById(R.id.listView1);
        // Position 3 holds 60.
        shadowOf(list).performItemClick(3);

        assertEquals(60, app.getSharedPreferences("SpeedLimit", Context.MODE_PRIVATE).getInt("speed", 0));
        for (int i = 0; i < 7; i++) {
            assertEquals(i == 3, ((Speed) list.getItemAtPosition(i)).isSelected());
        }
        Intent intent;
        // Skips queued intents, such as the start-up ones, until the one carrying the new limit.
        while ((intent = nextService()) != null && !intent.hasExtra("speed")) { }
        assertEquals(60, intent.getIntExtra("speed", 0));
        // The chart top follows the new limit: 60 plus the saved delta of 10 gives 70.
        assertEquals(70, chart().maxSpeed);

        activity.btnSpeed40(null);
        assertEquals(40, nextService().getIntExtra("speed", 0));
        // The button path gives the same result: 40 plus 10 gives 50.
        assertEquals(50, chart().maxSpeed);
    }

    @Test
    public void speedArchiveAndStopBroadcastsReachTheScreen() {
        app.sendBroadcast(new Intent(GPSService.BROADCAST_PING_ARCHIVE).putExtra("speeds", new int[]{30, 40}));
        app.sendBroadcast(new Intent(GPSService.BROADCAST_PING_SPEED).putExtra("speed", 72));
        shadowOf(getMainLooper()).idle();
        assertEquals("72", ((TextView) activity.findViewById(R.id.speedView)).getText().toString());
        // The live speed is appended after the archived values, so the chart holds 30, 40, 72.
        assertArrayEquals(new Object[]{30, 40, 72}, chart().speeds.toArray());

        app.sendBroadcast(new Intent(GPSService.BROADCAST_PING_STOP));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenShowsTheOverlayAndCloseStopsTheService() {
        // Clears the queue so the next intent is the one sent on leaving the screen.
        while (nextService() != null) { }
        controller.pause().stop();
        assertEquals("show", nextService().getStringExtra("showSpeed"));

        controller.start().resume();
        while (nextService() != null) { }
        activity.closeApp(null);
        assertEquals("stop", nextService().getStringExtra("stop"));
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        // After closeApp, leaving the screen must not send a show request to the stopped service.
        assertNull(nextService());
    }

    @Test
    public void settingsButtonOpensSettings() {
        activity.settigns(null);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
