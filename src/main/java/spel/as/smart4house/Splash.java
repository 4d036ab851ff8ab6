/*
 * Full-screen splash activity that shows its layout for 1.3 seconds on a background thread, then
 * starts MainActivity and finishes itself. While it is in the foreground it sets
 * MainActivity.notificationFlag and releases WakeLocker, and onPause clears the flag. A
 * ScreenReceiver listens for ACTION_USER_PRESENT from onCreate until onDestroy.
 */
package spel.as.smart4house;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class Splash extends Activity {
	private static String TAG = Splash.class.getName();
	/**
	 * In seconds; the launcher turns it into 1300 ms.
	 */
	private static double SLEEP_TIME = 1.3;

	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Removes title bar

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Removes notification bar

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,

		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature must be called before setContentView, or Android throws.
		setContentView(R.layout.splash);
		
		IntentFilter filter = new  IntentFilter(Intent.ACTION_USER_PRESENT);
		mReceiver = new ScreenReceiver();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, filter);
		
		
		// Start timer and launch main activity

		IntentLauncher launcher = new IntentLauncher();

		launcher.start();

	}
	protected void onResume() {
		
		super.onResume();
		
		 try {
			  MainActivity.notificationFlag = true;
		 }
		 catch(Exception e) {
		  Log.e("err", e.toString());
		 }
		 MainActivity.notificationFlag = true;
		 WakeLocker.release(); 	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MainActivity.notificationFlag = false;
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    unregisterReceiver(mReceiver);
	}

	private class IntentLauncher extends Thread {
		/**
		 * Sleep for some time and than start new activity.
		 */
		@Override
		public void run() {
			try {
				// Sleeping
				Thread.sleep((long)(SLEEP_TIME * 1000));
			} catch (Exception e) {
				// If sleep throws, the error is logged and MainActivity is still started.
				Log.e(TAG, e.getMessage());
			}

			// Start main activity
			Intent intent = new Intent(Splash.this, MainActivity.class);
			Splash.this.startActivity(intent);
			// Finishing removes the splash from the back stack, so Back from MainActivity does not
			// return here.
			Splash.this.finish();
		}
	}

}
