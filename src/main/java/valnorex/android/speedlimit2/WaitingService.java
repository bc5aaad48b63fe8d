/*
 * A service that calls notifyOffers with "waiting" on creation, reads the saved navigation app
 * name, and stops itself through a repeating timer. The timer task increments counter every 30
 * seconds and calls stopSelf once it passes 10.
 */
package valnorex.android.speedlimit2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class WaitingService extends BaseService {

	int counter = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		notifyOffers(this ,"waiting");
		
		counter = 0;
		// Schedules only when no timer exists yet. The first tick comes 30 s after creation and
		// then every 30 s.
		if (timer == null) {
			timer = new Timer();
			CustomTimerTask timerTask = new CustomTimerTask();
			timer.schedule(timerTask, 30 * 1000, 30 * 1000);
		}
		
		
		SharedPreferences preferences = getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
		// Falls back to ru.yandex.yandexmaps when no app has been chosen.
		appName = preferences.getString(Constants.naviAppName, "ru.yandex.yandexmaps");
	}

	@Override
	protected int getNotifyId() {
		return 124;
	}
	
	class CustomTimerTask extends TimerTask {
		@Override
		public void run() {
			counter++;
			// Worked example: the 11th tick raises counter to 11 at 330 s, so stopSelf is first
			// called about five and a half minutes after creation.
			if (counter > 10) {
				stopSelf();
			}
		}
	}
}
