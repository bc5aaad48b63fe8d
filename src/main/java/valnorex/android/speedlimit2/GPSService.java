/*
 * Runs as a foreground service that listens for GPS fixes, converts each fix's speed to km/h and
 * beeps when it exceeds speedLimit plus Constants.delta. A one-second Timer task copies the latest
 * speed to a floating overlay button, broadcasts it, appends it to a bounded archive, and stops
 * the service after TIME_TO_LIVE without movement or without a fix. onStartCommand reads extras
 * that show or hide the overlay, change and store the limit, stop the service, or broadcast the
 * archive. Location callbacks and view edits run on the main thread, the tick on the timer thread,
 * and speedLast and the timestamps are shared between them.
 */
package valnorex.android.speedlimit2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import valnorex.android.speedlimit2.activity.SelectSpeedActivity;

public class GPSService extends BaseService {

    /**
     * Sent on stop with the last speed; the other two actions carry the per-tick speed and the
     * archive array.
     */
    public static final String BROADCAST_PING_STOP = "valnorex.android.speedlimit.GPSService.stop";

    public static final String BROADCAST_PING_SPEED = "valnorex.android.speedlimit.GPSService.speed";
    public static final String BROADCAST_PING_ARCHIVE = "valnorex.android.speedlimit.GPSService.archive";

    private static final float GPS_LOCATOR_MIN_DISTANCE = 0;
    private static final int GPS_LOCATOR_MIN_TIME = 0;

    private LocationManager lm;
    View buttonView;
    Handler handler;

    /**
     * Limit in km/h; onCreate replaces the default with the stored "speed" preference, and the
     * "speed" command extra updates it and stores it.
     */
    private volatile int speedLimit = 65;
    /**
     * Latest whole km/h speed, written by the location callback and read on each tick by the
     * timer.
     */
    int speedLast = 0;


    /**
     * One entry is added per tick; it is accessed from the synchronized send methods.
     */
    List<Integer> speedArchive = new ArrayList<Integer>();


    double latitude = 0;
    double longitude = 0;
    //предыдущие
    double latitudeOld = 0;
    double longitudeOld = 0;

    /**
     * Time of the last fix; it starts at creation, so the no-fix timeout counts from service
     * start.
     */
    long timerMilisecOld = System.currentTimeMillis ();
    /**
     * Time of the last beep, keeping beeps at least 500 ms apart.
     */
    long timerBeep = 0;
    /**
     * Time of the last nonzero speed or command; the idle timeout counts from here.
     */
    long timerMilisecForStop = System.currentTimeMillis();

    private BeepManager beepManager;

    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();


            long timerNow = new Date().getTime();

            // m/s times 3.6 gives km/h, e.g. 25 m/s is 90 km/h.
            double speedKmH = location.getSpeed() * 3600.0 / 1000.0;
            // With a limit of 60 and delta 15, a beep needs more than 75 km/h.
            if (speedKmH > speedLimit+ Constants.delta) // przekroczona predkosc
            {
                if (timerNow - timerBeep > 500) {
                    beepManager.playBeepSoundAndVibrate();
                    timerBeep = timerNow;
                }
            }
            if (location != null) {
                latitudeOld = latitude;
                longitudeOld = longitude;
                // Refreshing this on every fix keeps the no-fix timeout from firing while fixes
                // arrive.
                timerMilisecOld = timerNow;
            }

            // The cast truncates, so anything below 1 km/h counts as 0 and does not renew the idle
            // timer.
            int intSpeed = (int) speedKmH;
            if (intSpeed != 0) {
                timerMilisecForStop = timerNow;
            }
            if (speedLast != intSpeed) {
                speedLast = intSpeed;
            }




        }


        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    TextToSpeech speech;


    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first so that a start through startForegroundService reaches startForeground in
        // time.
        startForegroundNotification();
        this.nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        handler = new Handler();

        try {
            //получить локейшен манагер
            lm = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);
            //поиск спутников  мин время = 0. мин расстояние = 0. мы поймаем ВСЕ!
            // Without the location permission the rest still runs, so the service idles out.
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_LOCATOR_MIN_TIME,
                        GPS_LOCATOR_MIN_DISTANCE, locationListener);
            } catch (SecurityException e) {
            }


            beepManager = new BeepManager(this);
            beepManager.updatePrefs();

            SharedPreferences sp = this.
                    getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);

            speedLimit = sp.getInt("speed", 60);

            // Creates a timer only if none exists; the task first runs one second after this and
            // then every second.
            if (timer == null) {
                timer = new Timer();

                CustomTimerTask timerTask = new CustomTimerTask();
                //таймер запускается и будет работать вечно, пока его не остановят
                timer.schedule(timerTask, 1000, 1000);
            }


            // Package compared with the top task in isApplicationBroughtToBackground; the default
            // applies when none is stored.
            this.appName = sp.getString(Constants.naviAppName, "ru.yandex.yandexmaps");

        } catch (SecurityException e) {
        }



        // Posts the notification with the limit just read from preferences.
        notifyOffers(this);
        // The start announcement waits for onInit so the engine is ready, and it is spoken only
        // when voice alerts are on (default true).
        speech = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {

                    SharedPreferences sp = getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
                    boolean voice = sp.getBoolean(Constants.SETTINGS_VOICE_ALERTS, true);
                    //только если нужно
                    if (voice)  {
                        speech.speak(GPSService.this.getString(R.string.sound_app_started), TextToSpeech.QUEUE_FLUSH, null);
                    }

                }
            }
        });

    }

    private void startForegroundNotification() {
        // Before O no channel is created and startForeground is not called.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a duplicate.
            String id = "my_channel_01";
            CharSequence name = "Channel human readable title";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            notificationManager.createNotificationChannel(mChannel);


            // Foreground id 1 differs from getNotifyId's 123, so this blank notification and the
            // one from notifyOffers are separate.
            this.startForeground(1, new NotificationCompat.Builder(this, id)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("")
                    .setContentText("")
                    .build());
            }
    }

    private void stopForegroundNotification() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An existing overlay is removed before a new one is added, so repeated "show"
            // commands do not stack buttons.
            if (intent.hasExtra("showSpeed") &&
                    "show".equals( intent.getStringExtra("showSpeed"))) {
                closeButton();
                showSpeedView();
            }

            if (intent.hasExtra("showSpeed") &&
                    "hide".equals( intent.getStringExtra("showSpeed"))) {
                closeButton();
            }

            if (intent.hasExtra("speed")) {
                this.speedLimit = intent.getIntExtra("speed", this.speedLimit);
                // The overlay shows the limit too, so the next tick redraws it.
                prevSpeedForButton = -1;
                // Committed under "speed", the key onCreate reads back on the next start.
                SharedPreferences sp = getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("speed", this.speedLimit);
                ed.commit();
            }


            // Any non-null "stop" value stops the service; the notification's exit action sends
            // exactly this.
            if (intent.getStringExtra("stop") != null) {



                stop();
                return START_STICKY;
            }

            if (intent.getStringExtra("archive") != null) {
                this.sendSpeedArchiveToActivity();
            }

            // Every command other than stop restarts the idle countdown.
            timerMilisecForStop = System.currentTimeMillis();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Announces the stop when voice alerts are on, broadcasts the last speed, clears the
     * notification, cancels the timer and removes GPS updates, then asks the system to destroy the
     * service, which runs onDestroy's cleanup as well.
     */
    private void stop() {
        SharedPreferences sp = getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
        boolean voice = sp.getBoolean(Constants.SETTINGS_VOICE_ALERTS, true);
        //только если нужно
        if (voice)  {
            speech.speak(this.getString(R.string.sound_app_stopped), TextToSpeech.QUEUE_FLUSH, null);
        }

        Intent intent = new Intent(BROADCAST_PING_STOP);
        intent.putExtra("speed", this.speedLast);
        sendBroadcast(intent);

        notifyClear(this, this.getNotifyId());


        if (timer != null) {
            // When called from the running task, cancel lets the current run finish but schedules
            // no more runs.
            timer.cancel();
        }

        try {
            lm.removeUpdates(locationListener);
        } catch (SecurityException e) {
        }

        // The overlay is removed on the main thread, as stop may run on the timer thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeButton();
            }
        });

        stopSelf();
    }

    @Override
    public void onDestroy() {

        // BaseService.onDestroy clears the notification and cancels the timer, and the fixes stop
        // here too, when the service is stopped other than through stop().
        super.onDestroy();
        try {
            lm.removeUpdates(locationListener);
        } catch (SecurityException e) {
        }

        // Called directly here, as onDestroy runs on the main thread.
        closeButton();
        stopForegroundNotification();
    }

    /**
     * Uses the current limit as the title, e.g. "Speed 60".
     */
    protected void notifyOffers(Context context) {
        notifyOffers(context, "Speed " + this.speedLimit);
    }

    /**
     * Runs every second on the Timer's thread.
     */
    class CustomTimerTask extends TimerTask {
        @Override
        public void run() {

            sendSpeedToActivity();

            // Idle check first: five minutes with no speed of at least 1 km/h and no command stops
            // the service.
            if (timerMilisecForStop + Constants.TIME_TO_LIVE < System.currentTimeMillis()) {
                stop();
            } else if (timerMilisecOld + Constants.TIME_TO_LIVE < System.currentTimeMillis()) {
                // Stops after TIME_TO_LIVE with no GPS fix; one stop a tick even if both elapsed.
                stop();
            }

        }

    }

    // Synchronized with sendSpeedArchiveToActivity: the timer thread adds to and trims the archive
    // while a command on the main thread reads it.
    private synchronized void sendSpeedToActivity() {
        // The overlay is redrawn when the shown speed changes, or when set to -1 to force it.
        if (prevSpeedForButton != speedLast) {
            // showSpeed only posts to the main thread, so the tick does not wait for the redraw.
            this.showSpeed(this.speedLast);
            prevSpeedForButton =  speedLast;
        }



        Intent intent = new Intent(BROADCAST_PING_SPEED);
        intent.putExtra("speed", this.speedLast);
        sendBroadcast(intent);

        // Appending and then trimming keeps the archive at no more than 200 entries, falling back
        // to 150 each time it passes 200.
        speedArchive.add(speedLast);
        mergeArchive();
    }

    /**
     * Trims only after the size passes 200, then drops the oldest entries down to 150; e.g. 201
     * entries lose the first 51.
     */
    private void mergeArchive() {
        if (speedArchive.size() > Constants.ARCHIVE_DELETE_SIZE) {
            while (speedArchive.size() > Constants.ARCHIVE_MAX_SIZE) {
                speedArchive.remove(0);
            }
        }
    }

    private synchronized void sendSpeedArchiveToActivity() {

        // Trimming first means the copy below works on at most 200 entries.
        mergeArchive();

        try {
            // Sends the newest 150 values at most, oldest first.
            int[] speeds = new int[Math.min(Constants.ARCHIVE_MAX_SIZE, speedArchive.size())];
            // E.g. 180 entries give a length of 150 and first 30, so indexes 30 to 179 are copied.
            int first = speedArchive.size() - speeds.length;
            for (int i = 0; i < speeds.length; i++) {
                speeds[i] = speedArchive.get(first + i);
            }
            Intent intent = new Intent(BROADCAST_PING_ARCHIVE);
            intent.putExtra("speeds", speeds);
            sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

    private void showSpeedView() {
        SharedPreferences sp = getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
        boolean popup = sp.getBoolean(Constants.SETTINGS_POPUP_WINDOW, true);
        //только если нужно
        if (popup)  {

            LayoutInflater inflater = (LayoutInflater)
                    this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Kept in a field so closeButton can remove the view later.
            wm = (WindowManager)
                    this.getSystemService(Context.WINDOW_SERVICE);
            buttonView = inflater.inflate(R.layout.speed_button, null);


            Button btn = buttonView.findViewById(R.id.button2);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSpeedChanger();

                }

            });
            // From O overlays use TYPE_APPLICATION_OVERLAY and before O TYPE_SYSTEM_ALERT, so the
            // initial TYPE_APPLICATION is always replaced.
            int type = WindowManager.LayoutParams.TYPE_APPLICATION;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            // Not focusable and not touch-modal lets touches outside the button reach the app
            // underneath while the button itself stays clickable.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
            // Measured from the top-left corner, using the saved X and Y or 100,100 by default.
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.x = sp.getInt(Constants.SETTINGS_SHOW_POSITION_X, 100);
            layoutParams.y = sp.getInt(Constants.SETTINGS_SHOW_POSITION_Y, 100);
            wm.addView(buttonView, layoutParams);
            // The new button is blank, so the next tick draws it even if the speed is unchanged.
            prevSpeedForButton = -1;
        }
    }

    /**
     * Speed last drawn on the overlay, compared with speedLast on each tick.
     */
    int prevSpeedForButton = -1;
    /**
     * Posts the update to the main thread, because the timer thread calls this and views must be
     * changed on the main thread.
     */
    private void showSpeed(int speed) {
        if ( buttonView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A hide may have removed the button since this was posted.
                    if (buttonView == null) {
                        return;
                    }
                    Button btn = buttonView
                            .findViewById(R.id.button2);
                    btn.setText(speed + " (" + GPSService.this.speedLimit + ")");

                    // With a limit of 60 and delta 15: 76 and above is red, 61 to 75 dark green,
                    // and 60 or less light green.
                    if (speed > GPSService.this.speedLimit + Constants.delta) {
                        btn.setBackgroundColor(GPSService.this.getResources().getColor(android.R.color.holo_red_light));
                    } else if (speed > GPSService.this.speedLimit) {
                        btn.setBackgroundColor(GPSService.this.getResources().getColor(android.R.color.holo_green_dark));
                    } else {
                        btn.setBackgroundColor(GPSService.this.getResources().getColor(android.R.color.holo_green_light));
                    }
                }
            });
        }

    }

    private WindowManager wm;
    /**
     * Removes the overlay and forgets it; with no overlay it does nothing, so stop, hide and
     * onDestroy can all call it.
     */
    private void closeButton() {
        if (buttonView != null) {
            wm.removeView(buttonView);
            buttonView = null;
        }
    }

    private void showSpeedChanger() {
        Intent intent= new Intent(this, SelectSpeedActivity.class);
        // NEW_TASK is needed to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    @Override
    protected int getNotifyId() {
        // Id of the notifyOffers notification, separate from foreground notification id 1.
        return 123;
    }
}
