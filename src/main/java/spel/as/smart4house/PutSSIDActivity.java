/*
 * Hosts FragmentPustSSID, listens for ACTION_USER_PRESENT through a ScreenReceiver for the
 * activity's lifetime, and sets MainActivity.notificationFlag to true only while in the
 * foreground.
 */
package spel.as.smart4house;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class PutSSIDActivity extends FragmentActivity {

	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.putssid);

		// After a configuration change the retained fragment is restored, so none is added.
		if (savedInstanceState == null) {
		FragmentPustSSID pf = new FragmentPustSSID();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.putFrag, pf).commit();
		// A retained fragment survives recreation, which is why the savedInstanceState check above
		// can skip adding another.
		pf.setRetainInstance(true);
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);

		mReceiver = new ScreenReceiver();

		// Registered in onCreate and released in onDestroy; these two calls must stay paired.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.notificationFlag = true;
		// Returning to the foreground also releases any wake lock WakeLocker holds.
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
}
