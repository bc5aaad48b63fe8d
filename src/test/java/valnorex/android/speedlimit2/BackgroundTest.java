/*
 * Robolectric tests that reach the app's background parts through the framework instead of calling
 * them directly. A Bluetooth ACL_CONNECTED broadcast must start GPSService only for a device name
 * saved in BLUETOOTH_STARTED. WaitingService must post notification 124 and stop itself on its
 * eleventh tick. The default uncaught-exception handler must append each trace, with its date, to
 * crash.log in the files directory.
 */
package valnorex.android.speedlimit2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;

/** Bluetooth auto-start, the waiting service and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every device gets the same address and differs only by name, so the receiver can match saved
     * devices only by name. Idling the main looper runs the queued receiver before the caller
     * checks for a started service.
     */
    private void connect(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void savedDeviceConnectingStartsTheServiceWithTheOverlay() {
        app.getSharedPreferences("SpeedLimit", Context.MODE_PRIVATE).edit()
                .putStringSet(Constants.BLUETOOTH_STARTED, new HashSet<>(Collections.singleton("Car"))).commit();
        // "Phone" is not in the saved set, so no service may be started.
        connect("Phone");
        assertNull(shadowOf(app).getNextStartedService());

        connect("Car");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), started.getComponent().getClassName());
        // "show" in the showSpeed extra asks the service to put up its overlay at once.
        assertEquals("show", started.getStringExtra("showSpeed"));
    }

    @Test
    public void waitingServiceNotifiesAndStopsOnItsEleventhTick() {
        // create() alone runs onCreate, which is where the notification is posted and the timer
        // started.
        WaitingService service = Robolectric.buildService(WaitingService.class).create().get();
        service.timer.cancel(); // the test runs the ticks itself
        Notification waiting = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(124);
        assertEquals("waiting", waiting.extras.getString(Notification.EXTRA_TITLE));

        // CustomTimerTask is an inner class, so it needs the service instance to be built and
        // reads that service's tick count.
        WaitingService.CustomTimerTask task = service.new CustomTimerTask();
        for (int i = 0; i < 10; i++) task.run();
        assertFalse(shadowOf(service).isStoppedBySelf());
        task.run();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void uncaughtExceptionIsAppendedToTheCrashLogWithItsDate() throws Exception {
        // This relies on the app's crash logger already being the default handler once Robolectric
        // has created the application.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("second"));

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()));
        int first = log.indexOf("IllegalStateException: first");
        // Two calls must both be kept, the first ahead of the second, so the log is appended to
        // and never overwritten.
        assertTrue(first >= 0 && first < log.indexOf("IllegalStateException: second"));
        // The date line must end with the current year followed by a newline.
        assertTrue(log.contains(" " + java.time.Year.now() + "\n"));
    }
}
