/*
 * Each time the screen resumes, launches the saved navigation app and starts GPSService with a
 * "stels" extra. The package comes from the preferences key that SelectAppDialogFragment writes,
 * and defaults to ru.yandex.yandexnavi when nothing has been saved.
 */
package valnorex.android.speedlimit2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import valnorex.android.speedlimit2.activity.MainActivity;

@Deprecated
public class StelsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences preferences = getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
		String naviAppName = preferences.getString(Constants.naviAppName, "ru.yandex.yandexnavi");
        
        Toast.makeText(StelsActivity.this, "Stells mode,  " + naviAppName, Toast.LENGTH_LONG).show();
        // An empty stored name skips both the launch and the service start.
        if (naviAppName.length()>0) {
        	// getLaunchIntentForPackage returns null when the package is not installed or has no
        	// launcher entry; in that case the user is told and MainActivity opens instead.
        	Intent startApplicationIntent = getPackageManager().getLaunchIntentForPackage(naviAppName);
                if (startApplicationIntent != null) {
                        // NEW_TASK starts the other app in its own task rather than stacking it on
                        // this activity.
                        startApplicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startApplicationIntent);   
                } else {
                        Toast.makeText(StelsActivity.this, "Problem for start " + naviAppName + ", please try again", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(this, MainActivity.class));
                }
                // The service is started whether or not the launch succeeded.
                Intent intent = new Intent(StelsActivity.this, GPSService.class);
    			intent.putExtra("stels","stels");
                startService(intent);
        }
        
        
	}
	
	
}
