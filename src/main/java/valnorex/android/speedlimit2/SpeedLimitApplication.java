/*
 * Keeps a static reference to the running Application and, in onCreate, installs a process-wide
 * uncaught exception handler built with crash.log in the app's private files directory.
 */
package valnorex.android.speedlimit2;

import android.app.Application;

import java.io.File;

public class SpeedLimitApplication extends Application {


	private static SpeedLimitApplication application;

	@Override
	public void onCreate() {
		super.onCreate();
		application  = this;
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(new File(getFilesDir(), "crash.log")));
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static SpeedLimitApplication getApplication(){
		return application;
	}

}
