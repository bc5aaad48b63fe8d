/*
 * Starts GPSService with its overlay when a Bluetooth device connects whose name is in the set
 * stored under BLUETOOTH_STARTED, after showing a short toast. The set is read from the
 * preferences file named Constants.tag, which GPSService also uses. Devices not in the set and all
 * other actions are ignored.
 */
package valnorex.android.speedlimit2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            SharedPreferences sp = context.getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
            // An absent key yields an empty set, so no device matches.
            Set<String> bluetoothNames = sp.getStringSet(Constants.BLUETOOTH_STARTED, new HashSet<>());
            if (bluetoothNames.contains(device.getName())) {
                Toast.makeText(context, "Connected to " + device.getName(), Toast.LENGTH_SHORT).show();
                Intent launchIntent = new Intent(context.getApplicationContext(), GPSService.class);
                // "show" makes GPSService's onStartCommand remove any current overlay and add a
                // new one.
                launchIntent.putExtra("showSpeed", "show");
                // From Android O a background start must use startForegroundService; GPSService
                // meets that by calling startForeground first thing in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.getApplicationContext().startForegroundService(launchIntent);
                } else {
                    context.getApplicationContext().startService(launchIntent);
                }
            }

        }
    }
}
