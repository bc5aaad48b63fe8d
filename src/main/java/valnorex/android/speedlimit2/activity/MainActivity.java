/*
 * The main screen shows the current speed and a chart fed by broadcasts from GPSService, a list of
 * preset limits whose selection is saved and sent to the service, an ad banner, and permission
 * requests. It talks to GPSService only through startService intents with extras ("speed", "stop",
 * "showSpeed", "archive"), and it receives the service's speed, stop and archive broadcasts only
 * between onStart and onStop. While the activity exists, a timer restarts the service every 30
 * seconds. onStart and onStop switch the service's "showSpeed" extra between hide and show, unless
 * the screen is closing.
 */
package valnorex.android.speedlimit2.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import valnorex.android.speedlimit2.ChartView;
import valnorex.android.speedlimit2.Constants;
import valnorex.android.speedlimit2.GPSService;
import valnorex.android.speedlimit2.R;
import valnorex.android.speedlimit2.SelectAppDialogFragment;
import valnorex.android.speedlimit2.SpeedAdapter;
import valnorex.android.speedlimit2.model.Speed;

public class MainActivity extends FragmentActivity {

	private Context context;
	/**
	 * Created in onCreate; cancelled and cleared in onDestroy.
	 */
	protected Timer timer = null;
	
	private TextView speedView = null;

	/**
	 * One Speed per list row; the selected flag marks the stored limit and drives the red row
	 * background.
	 */
	private List<Speed> speeds = new ArrayList<Speed>();
	
	ListView listView = null;
	
	ChartView chartView = null;
	
    /**
     * Set when the user closes the app or the service broadcasts stop, so onStop does not tell the
     * service to show the speed again.
     */
    boolean isStopping = false;

    private static final int OVERLAY_PERMISSION_REQ_CODE = 100;
	
	
	/**
	 * Passed to checkPermission, which requests only the entries that are not yet granted.
	 */
	protected String[] permissionsAll = new String[]{"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.WAKE_LOCK", "android.permission.VIBRATE", "android.permission.SYSTEM_ALERT_WINDOW",
						"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN" };

	public static final int REFRESH_ACTIVITY = 111;

	long timeSpeedLog = 0; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		context = this;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences preferences = getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
		
		// Constants.delta is static and shared; the chart ceiling here and in btnSpeed adds it to
		// the limit.
		Constants.delta = preferences.getInt(Constants.SETTINGS_DELTA_SPEED, 15);
		
		chartView = findViewById(R.id.chart);
		
		speedView = findViewById(R.id.speedView);
		
		speedView.setText("0");
		
		if(speeds.size()==0){
			
			// The stored limit defaults to 65; createSpeed marks the entry equal to it, and if no
			// value in Constants.speeds matches, no row is marked.
			int speedLimit = preferences.getInt("speed", 65);
			for (int intSpeed : Constants.speeds) {
				speeds.add(createSpeed(intSpeed, speedLimit));
			}
			
			// Constants.delta was loaded from preferences above. With 65 and 15 the chart ceiling
			// is 80.
			chartView.setMaxSpeed(speedLimit + Constants.delta);
		}
		
		listView = findViewById(R.id.listView1);
		
		SpeedAdapter adapter = new SpeedAdapter(this, speeds.toArray(new Speed[]{}));
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes speeds directly because the adapter was built from this list in
				// the same order.
				Speed s = speeds.get(position);
				
				SharedPreferences preferences = getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("speed", s.getSpeed());
				editor.commit();
				
				// All flags are cleared before one is set, so exactly one row turns red. A new
				// adapter over a fresh array redraws the rows with the new flags.
				for (Speed speed : speeds) {
					speed.setSelected(false);
				}
				s.setSelected(true);
				SpeedAdapter adapter = new SpeedAdapter(MainActivity.this, speeds.toArray(new Speed[]{}));
				listView.setAdapter(adapter);
				
				
				btnSpeed(s.getSpeed());
			}
		});

		// The service starts plain, then ads load, runtime permissions are requested, and init may
		// open the overlay settings screen.
		startService();
		adView();
		checkPermission(this, permissionsAll, REFRESH_ACTIVITY, false);

		init();

		if (timer == null) {
			timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					Intent intent = new Intent(MainActivity.this, GPSService.class);
					// Runs every 30 s, first after 30 s. Calling startService on a running service
					// delivers another intent to it rather than creating a second one.
					startService(intent);
				}
			};
			timer.schedule(timerTask, 30 * 1000, 30 * 1000);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void init() {
		// Android 6.0 check permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23 and above, when overlay drawing is not allowed, this opens the system
			// overlay settings for this package. onActivityResult does nothing with the result.
			if (!Settings.canDrawOverlays(context)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
			} else {
				Settings.canDrawOverlays(context);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	
	public void adView() {
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void settigns(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		// Request code 1; onActivityResult does nothing with the result.
		startActivityForResult(intent, 1);
	}

	public void selectApp(View v) {
		DialogFragment dialogFragment = SelectAppDialogFragment.newInstance();
		dialogFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void closeApp(View view){
		// Set before finish so the onStop triggered by finishing skips the "show" request.
		isStopping = true;
		stopService();
		finish();
	}
	
	/**
	 * Marks the entry selected only when it equals the stored limit exactly.
	 */
	private Speed createSpeed(int intSpeed, int speedLimit) {
		Speed speed = new Speed(intSpeed);
	if (speedLimit == intSpeed) {
			speed.setSelected(true);
		}
		return speed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		registerBroadCastReceiver();
		
		// While the screen is visible, the service is told to hide its speed display and to send
		// its archive, which arrives here as BROADCAST_PING_ARCHIVE.
		Intent intent = new Intent(this, GPSService.class);
		intent.putExtra("showSpeed","hide");
		intent.putExtra("archive","true");
		startService(intent);
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		unRegisterBroadCastReceiver();
		
		// When leaving without closing, the service is told to show the speed display again.
		if(!isStopping) {
			Intent intent = new Intent(this, GPSService.class);
			intent.putExtra("showSpeed", "show");
			startService(intent);
		}
		
	}
	
	private void registerBroadCastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GPSService.BROADCAST_PING_SPEED);
		intentFilter.addAction(GPSService.BROADCAST_PING_STOP);
		intentFilter.addAction(GPSService.BROADCAST_PING_ARCHIVE);
		// Registered in onStart and unregistered in onStop, so broadcasts arrive only while the
		// activity is started.
		registerReceiver(gpsBroadcastReceiver, intentFilter, null, null);
	}

	private void unRegisterBroadCastReceiver() {
		if(gpsBroadcastReceiver != null) unregisterReceiver(gpsBroadcastReceiver);
	}

	private BroadcastReceiver gpsBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(GPSService.BROADCAST_PING_STOP.equals(action)){
				isStopping = true;
				finish();
			}else if(GPSService.BROADCAST_PING_ARCHIVE.equals(action)){
				// Every archived value is appended to the chart, followed by one redraw; a missing
				// array is skipped.
				int[] speeds = intent.getIntArrayExtra("speeds");
				if(speeds!=null){
					for (int i : speeds) {
						chartView.addSpeed(i);
					}

					// A receiver registered with a null handler runs on the main thread, so this
					// runnable runs at once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chartView.invalidate();
						}
					});
				}

			}else{
				// Any other action is treated as a speed ping; a missing "speed" extra shows 0.
				int speed = intent.getIntExtra("speed", 0);
				speedView.setText(""+speed);

				chartView.addSpeed(speed);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						chartView.invalidate();
					}
				});
			}
		}
	};

	private void startService() {
		Intent intent = new Intent(MainActivity.this,
				GPSService.class);
		startService(intent);
	}

	private void stopService() {
		Intent intent = new Intent(MainActivity.this,
				GPSService.class);
		intent.putExtra("stop","stop");
		startService(intent);
	}
	
	/**
	 * Sends the new limit to the service and rescales the chart. Example: picking 60 with delta 15
	 * sets the chart maximum to 75.
	 */
	private void btnSpeed(int speed){
		Intent intent = new Intent(this, GPSService.class);
		intent.putExtra("speed",speed);
		startService(intent);
		
		chartView.setMaxSpeed(speed + Constants.delta);
	}
	
	public void btnSpeed40(View v){
		btnSpeed(40);
	}
	
	public void btnSpeed50(View v){
		btnSpeed(50);
	}
	
	public void btnSpeed60(View v){
		btnSpeed(60);
	}

	/**
	 * Returns true only when every listed permission is already granted. Otherwise it requests the
	 * ungranted ones and returns false. When force is false, a permission for which the system
	 * advises showing a rationale is left out, and if that leaves nothing, no request is made. Any
	 * exception also returns false.
	 */
	public static boolean checkPermission(Activity activity, String[] perm, int requestCode, boolean force) {
		try {
			List<String> permissions = new ArrayList<>();
			for (String p : perm)
				if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
					permissions.add(p);

			if (permissions.size() > 0) {
				List<String> prequest = new ArrayList<>();

				for (String p : permissions)
					if (!force && ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
						// later
					} else
						prequest.add(p);
				if (prequest.size() > 0) {
					ActivityCompat.requestPermissions(activity, prequest.toArray(new String[]{}), requestCode);
				}
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
