/*
 * Loads and saves this settings screen's choices in the app's private SharedPreferences file named
 * by Constants.tag: a speed delta, two on/off switches and a set of Bluetooth device names.
 * onCreate wires each control once. The delta is also kept in the static Constants.delta, which
 * onStart pushes back into the seek bar. The Bluetooth list starts with the stored names and grows
 * as discovery broadcasts reach mReceiver, which is registered in bluetoothScanning and
 * unregistered in onDestroy only when an adapter exists. Each time the screen starts, a background
 * task waits one second and then starts GPSService with a hide request.
 */
package valnorex.android.speedlimit2.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import valnorex.android.speedlimit2.Constants;
import valnorex.android.speedlimit2.GPSService;
import valnorex.android.speedlimit2.R;
import valnorex.android.speedlimit2.adapter.CallListRecycleAdapter;

public class SettingsActivity extends FragmentActivity {
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.activity_settings);
    // This assigns seekBarSpeedDelta, which onStart later dereferences.
    initSpeedDelta();
    initSwitchPopupWindow();
    initSwitchVoiceAlerts();
    initRecycleBluetooth();
  }

  SeekBar seekBarSpeedDelta;
  TextView textBarSpeedDelta;
  private void initSpeedDelta() {
    seekBarSpeedDelta = findViewById(R.id.seekBarSpeedDelta);
    textBarSpeedDelta = findViewById(R.id.textSpeedDelta);
    seekBarSpeedDelta.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Commits the value synchronously, mirrors it into Constants.delta, then posts the label
      // update so the text shows the value just stored.
      private void saveSpeedDelta(int progress) {
        SharedPreferences preferences = getSharedPreferences(Constants.tag, MODE_PRIVATE);
        preferences.edit().putInt(Constants.SETTINGS_DELTA_SPEED, progress).commit();
        Constants.delta = progress;
        try {
          textBarSpeedDelta.post(new Runnable() {
              @Override
              public void run() {
                textBarSpeedDelta.setText("" + Constants.delta);
              }
            });
        } catch (Exception e) {
        }
      }

      // Runs for user drags and also for setProgress calls that change the value, so the restore
      // in onStart saves the value again and refreshes the label.
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        saveSpeedDelta(progress);
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
  }

  private void initSwitchPopupWindow() {
    Switch switchPopupWindow = findViewById(R.id.switchPopupWindow);
    switchPopupWindow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          SharedPreferences preferences = getSharedPreferences(Constants.tag, MODE_PRIVATE);
          preferences.edit().putBoolean(Constants.SETTINGS_POPUP_WINDOW, isChecked).commit();
        }
      });
    // The listener is attached first, so this restore (default true) writes the state back through
    // it when the checked state changes.
    switchPopupWindow.setChecked(getSharedPreferences(Constants.tag, MODE_PRIVATE).getBoolean(Constants.SETTINGS_POPUP_WINDOW, true));
  }

  private void initSwitchVoiceAlerts() {
    Switch switchVoiceAlerts = findViewById(R.id.switchVoiceAlerts);
    switchVoiceAlerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          SharedPreferences preferences = getSharedPreferences(Constants.tag, MODE_PRIVATE);
          preferences.edit().putBoolean(Constants.SETTINGS_VOICE_ALERTS, isChecked).commit();
        }
      });
    // Same order as the popup switch: listener first, then the stored value with default true.
    switchVoiceAlerts.setChecked(getSharedPreferences(Constants.tag, MODE_PRIVATE).getBoolean(Constants.SETTINGS_VOICE_ALERTS, true));
  }

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected String[] mDataset = new String[0];
    protected CallListRecycleAdapter mAdapter;
    /**
     * Shared by the stored list and the discovery receiver; as a HashSet it keeps each name once
     * and has no fixed order.
     */
    Set<String> names = new HashSet<String>();
private void initRecycleBluetooth() {
  mRecyclerView = findViewById(R.id.recyclerview);
  mLayoutManager = new LinearLayoutManager(this);
  mRecyclerView.setLayoutManager(mLayoutManager);
  mDataset = new String[0];
        // The adapter starts empty; update below swaps in the real names.
        mAdapter = new CallListRecycleAdapter(mDataset, this);
        mRecyclerView.setAdapter(mAdapter);
        names.clear();
        names.addAll(getSharedPreferences(Constants.tag, MODE_PRIVATE).getStringSet(Constants.BLUETOOTH_STARTED, new HashSet<String>()));
        // update only replaces the array and sends no change notice; the list reads it when the
        // RecyclerView lays out.
        mAdapter.update(names.toArray(new String[0]));
        try {
          // getDefaultAdapter returns null when the device has no Bluetooth. In that case no scan
          // starts and the receiver is never registered, which is why onDestroy checks the same
          // field.
          bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
          if(bluetoothAdapter!=null) {
            bluetoothScanning();
          }
        } catch (Exception e) {
        }
}

  @Override
  protected void onStart () {
    super.onStart();
    new HideSpeed().execute();
    // Constants.delta is kept equal to the saved preference by saveSpeedDelta.
    seekBarSpeedDelta.setProgress(Constants.delta);
  }

  class HideSpeed extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      try {
        // Waits one second on the background thread before starting the service.
        Thread.sleep(1000);
        Intent gpsServiceIntent = new Intent(SettingsActivity.this, GPSService.class);
        // startService delivers this intent, with the showSpeed extra, to GPSService.
        gpsServiceIntent.putExtra("showSpeed", "hide");
        startService(gpsServiceIntent);
      } catch (Exception e) {
      }
      return null;
    }
  }

  @Override
  protected void onStop () {
    super.onStop();

  }

  @Override
  protected void onDestroy () {
    super.onDestroy();
    // bluetoothScanning registered the receiver and started discovery only when an adapter was found.
    if (bluetoothAdapter != null) {
      unregisterReceiver(mReceiver);
      try {
        bluetoothAdapter.cancelDiscovery();
      } catch (Exception e) {
      }
    }
  }
  /**
   * Assigned only in initRecycleBluetooth. It stays null when no adapter exists.
   */
  BluetoothAdapter bluetoothAdapter;

  void bluetoothScanning() {
    // Register the BroadcastReceiver
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    // Registering before startDiscovery means no ACTION_FOUND broadcast is sent before the
    // receiver is listening.
    registerReceiver(mReceiver, filter);
    bluetoothAdapter.startDiscovery();
  }

  /**
   * A single final instance, so onDestroy unregisters the same receiver object that
   * bluetoothScanning registered.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String deviceName = device.getName();
        String deviceHardwareAddress = device.getAddress(); // MAC address
        // A device found twice adds nothing new. The whole array is still rebuilt from the set.
        names.add(deviceName);
        mAdapter.update(names.toArray(new String[0]));
        // Needed because update only swaps the array; without this call the new name would not
        // appear.
        mAdapter.notifyDataSetChanged();
        Log.i("Device Name: ", "device " + deviceName);
        Log.i("deviceHardwareAddress ", "hard" + deviceHardwareAddress);
      }
    }
  };

}
