/*
 * Provides shared plumbing for unbound services: a status notification that opens MainActivity and
 * carries an exit action, removal of that notification and of a shared Timer when the service is
 * destroyed, and a check of the top task's package against appName. Subclasses supply the
 * notification id through getNotifyId and must set nm before notifyOffers or notifyClear run,
 * since both use it directly. GPSService sets nm in onCreate and creates the timer when it
 * schedules its periodic task.
 */
package valnorex.android.speedlimit2;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;
import java.util.Timer;

import valnorex.android.speedlimit2.activity.MainActivity;

public abstract class BaseService extends Service {
    /**
     * Set by the subclass; notifyOffers and notifyClear use it without a null check.
     */
    protected NotificationManager nm = null;
    /**
     * Created by the subclass; onDestroy cancels it and nulls the field, so a later schedule needs
     * a new Timer.
     */
    protected Timer timer = null;

    /**
     * Filled in by the subclass and compared with the top task's package in
     * isApplicationBroughtToBackground.
     */
    protected String appName = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null;
    }

    abstract protected int getNotifyId();

    protected void notifyOffers(Context context, String txt) {
        // notification builder
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top of its task instead
        // of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // The exit action targets GPSService, whose onStartCommand treats any non-null "stop"
        // extra as a stop request.
        Intent intentStop = new Intent(this, GPSService.class);
        intentStop.putExtra("stop", "stop");
        PendingIntent pStop = PendingIntent.getService(context, 0, intentStop, 0);

        NotificationCompat.Builder mNotiBuilder = new NotificationCompat.Builder(this);
        // Tapping the notification leaves it posted; notifyClear removes it.
        mNotiBuilder.setAutoCancel(false);
        mNotiBuilder.setWhen(System.currentTimeMillis());
        mNotiBuilder.setContentTitle(txt);

        mNotiBuilder.setSmallIcon(R.drawable.logo);
        mNotiBuilder.setTicker(txt);
        mNotiBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        mNotiBuilder.setContentIntent(pendingIntent);
        mNotiBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                this.getString(R.string.btn_exit), pStop);
        Notification notification = mNotiBuilder.build();

        // Posting under the same id replaces the earlier notification instead of adding another.
        nm.notify(getNotifyId(), notification);
    }

    protected void notifyClear(Context context, int notifyId) {
        nm.cancel(notifyId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the notification from notifyOffers, which is posted under the same getNotifyId
        // value.
        notifyClear(this, this.getNotifyId());

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    @Deprecated
    protected boolean isApplicationBroughtToBackground(final Context context) {
        final ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks;
        try {
            // Up to 5 tasks are requested, but only the first, the most recent one, is inspected.
            tasks = am.getRunningTasks(5);
        } catch (SecurityException e) {
            Log.e(Constants.tag, "Missing required permission: \"android.permission.GET_TASKS\".", e);
            return false;
        }
        if (tasks != null && !tasks.isEmpty()) {
            final ComponentName topActivity = tasks.get(0).topActivity;
            Log.i(Constants.tag, "topActivity " + topActivity.getPackageName());
            if (!appName.equals(topActivity.getPackageName())) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }



}
