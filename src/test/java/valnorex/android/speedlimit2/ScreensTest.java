/*
 * Robolectric tests of the smaller screens: the limit chooser, the settings with delta seek bar,
 * switches and Bluetooth device list, the navigation-app dialog opened from MainActivity, and
 * StelsActivity, which launches a saved navigation app together with GPSService. All of them read
 * and write the "SpeedLimit" preferences.
 */
package valnorex.android.speedlimit2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import valnorex.android.speedlimit2.activity.MainActivity;
import valnorex.android.speedlimit2.activity.SelectSpeedActivity;
import valnorex.android.speedlimit2.activity.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runAsyncTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // Settings' HideSpeed ends before setup() returns
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("SpeedLimit", Context.MODE_PRIVATE);
    }

    @Test
    public void chooserSendsItsLimitOrStopAndCloses() {
        SelectSpeedActivity chooser = Robolectric.buildActivity(SelectSpeedActivity.class).setup().get();
        // Any limit button sends its value to GPSService and closes the chooser.
        chooser.btnSpeed110(null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), intent.getComponent().getClassName());
        assertEquals(110, intent.getIntExtra("speed", 0));
        assertTrue(chooser.isFinishing());

        SelectSpeedActivity closing = Robolectric.buildActivity(SelectSpeedActivity.class).setup().get();
        closing.closeApp(null);
        assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("stop"));
        assertTrue(closing.isFinishing());
    }

    @Test
    public void settingsSaveAndRestoreDeltaAndSwitchesAndHideTheOverlay() {
        // Voice alerts are saved as off beforehand; popup window has no saved value and must show
        // as on.
        prefs().edit().putBoolean(Constants.SETTINGS_VOICE_ALERTS, false).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch popup = settings.findViewById(R.id.switchPopupWindow);
        Switch voice = settings.findViewById(R.id.switchVoiceAlerts);
        assertTrue(popup.isChecked());
        assertFalse(voice.isChecked());

        ((SeekBar) settings.findViewById(R.id.seekBarSpeedDelta)).setProgress(22);
        shadowOf(getMainLooper()).idle();
        // Progress 22 is saved as SETTINGS_DELTASPEED, copied into the static Constants.delta and
        // shown in the label; that static change is why the other test classes reset delta.
        assertEquals(22, prefs().getInt("SETTINGS_DELTASPEED", 0));
        assertEquals(22, Constants.delta);
        assertEquals("22", ((TextView) settings.findViewById(R.id.textSpeedDelta)).getText().toString());

        popup.performClick();
        voice.performClick();
        // Each click flips its switch and saves the new value at once.
        assertFalse(prefs().getBoolean(Constants.SETTINGS_POPUP_WINDOW, true));
        assertTrue(prefs().getBoolean(Constants.SETTINGS_VOICE_ALERTS, false));

        // The hide request comes from the settings screen's own start-up task.
        assertEquals("hide", shadowOf(app).getNextStartedService().getStringExtra("showSpeed"));
    }

    @Test
    public void bluetoothListShowsSavedAndFoundNamesAndSavesTheChecked() throws Exception {
        prefs().edit().putStringSet(Constants.BLUETOOTH_STARTED, new HashSet<>(Collections.singleton("Car"))).commit();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        RecyclerView list = settings.findViewById(R.id.recyclerview);
        // Saved names are listed before any discovery, so "Car" alone gives one row.
        assertEquals(1, list.getAdapter().getItemCount());

        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        // A device found by discovery adds its name as a second row.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());

        // The RecyclerView creates its row views only after measure and layout; without them
        // getChildCount is 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.checkBox);
            // Only the saved "Car" starts checked. Clicking every box unchecks "Car" and checks
            // "Headset", so the saved set becomes just "Headset".
            assertEquals("Car".contentEquals(box.getText()), box.isChecked());
            box.performClick();
        }
        assertEquals(Collections.singleton("Headset"), prefs().getStringSet(Constants.BLUETOOTH_STARTED, null));
        // Reads the preferences XML itself to prove the change reached the file and not only the
        // in-memory copy.
        String onDisk = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/SpeedLimit.xml").toPath()));
        assertTrue(onDisk.contains("Headset") && !onDisk.contains("Car")); // kept after a restart

        screen.destroy();
        // Destroying the screen must unregister the discovery receiver and cancel discovery.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    /**
     * The label is set as nonLocalizedLabel so it can be read without any resources for the
     * package.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void navigationAppDialogListsMapAppsFirstAndSavesThePick() {
        install("com.example.notes", "Notes");
        install("com.example.atlas", "Atlas");
        install("com.google.android.apps.maps", "Maps");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().selectApp(null);
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // The maps package comes first although "Atlas" sorts ahead of it; the rest follow in
        // alphabetical order.
        assertEquals("Maps", items.getItem(0));
        // The other rows include whatever else the package manager reports, so the test checks
        // only their order and that "Notes" is among them.
        String[] others = new String[items.getCount() - 1];
        for (int i = 1; i < items.getCount(); i++) others[i - 1] = (String) items.getItem(i);
        String[] sorted = others.clone();
        Arrays.sort(sorted);
        assertTrue(Arrays.asList(others).contains("Notes"));
        assertEquals(Arrays.asList(sorted), Arrays.asList(others));

        shadowOf(dialog).clickOnItem(0);
        // Picking a row saves its package name, not its label.
        assertEquals("com.google.android.apps.maps", prefs().getString(Constants.naviAppName, null));
        main.destroy(); // cancels the screen's 30 s timer
    }

    @Test
    public void stealthStartLaunchesTheNavigationAppAndTheService() {
        prefs().edit().putString(Constants.naviAppName, "com.example.navi").commit();
        install("com.example.navi", "Navi");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.navi";
        launcher.activityInfo.name = "com.example.navi.Main";
        // Registers a launcher activity for the package, which the lookup for its launch intent
        // needs.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.navi"), launcher);

        Robolectric.buildActivity(StelsActivity.class).setup();
        assertEquals("com.example.navi", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // The navigation app is opened first, then the service is started with the "stels" extra.
        assertEquals("stels", shadowOf(app).getNextStartedService().getStringExtra("stels"));
    }

    @Test
    public void stealthStartWithoutTheAppOpensTheMainScreen() {
        prefs().edit().putString(Constants.naviAppName, "com.example.missing").commit();
        Robolectric.buildActivity(StelsActivity.class).setup();
        // With the saved package not installed, the main screen opens instead and the service is
        // still started.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
