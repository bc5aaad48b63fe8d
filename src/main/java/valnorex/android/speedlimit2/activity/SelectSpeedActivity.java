/*
 * A screen of fixed speed buttons: each sends its value to GPSService in a "speed" extra and
 * closes the screen, and closeApp sends a "stop" extra instead. The buttons' onClick handlers are
 * these public methods, bound by name from the layout.
 */
package valnorex.android.speedlimit2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import valnorex.android.speedlimit2.GPSService;
import valnorex.android.speedlimit2.R;

public class SelectSpeedActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_selectspeed);
	}

	private void btnSpeed(int speed){
		Intent intent = new Intent(this, GPSService.class);
		intent.putExtra("speed",speed);
		startService(intent);
		// Finishing right after sending makes the picker one tap and done.
		finish();
	}
	
	public void btnSpeed20(View v){
		btnSpeed(20);
	}
	
	
	public void btnSpeed40(View v){
		btnSpeed(40);
	}
	
	public void btnSpeed60(View v){
		btnSpeed(60);
	}
	
	public void btnSpeed50(View v){
		btnSpeed(50);
	}
	
	public void btnSpeed70(View v){
		btnSpeed(70);
	}
	
	
	public void btnSpeed90(View v){
		btnSpeed(90);
	}

	public void btnSpeed110(View v){
		btnSpeed(110);
	}
	
	public void closeApp(View view){
		stopService();
		finish();
	}
	
	/**
	 * Stopping is requested with a "stop" extra through startService, as MainActivity does, rather
	 * than with stopService.
	 */
	private void stopService() {
		Intent intent = new Intent(SelectSpeedActivity.this,
				GPSService.class);
		intent.putExtra("stop","stop");
		startService(intent);
	}
}
