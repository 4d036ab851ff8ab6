/*
 * Shows FragmentDetail for the device id passed in the starting intent, locking portrait
 * orientation for water-leak, relay and digital-input types. While resumed it sets
 * MainActivity.notificationFlag, keeps a ScreenReceiver for ACTION_USER_PRESENT and calls
 * WakeLocker.release. onPause clears the flag and drops the receiver.
 */
package spel.as.smart4house;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class DetailActivity extends FragmentActivity {

	private long id;
	private BroadcastReceiver mReceiver;
	static FragmentDetail df;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		
		final Intent intent = getIntent();

		// get id received from list Act
    	id = intent.getLongExtra("id", 0);
    	
    	String sensorType = intent.getStringExtra("selectedType");

		if (sensorType.equals(DeviceType.WaterLeakDetector) || sensorType.equals(DeviceType.Relay) || sensorType.equals(DeviceType.DigitalInputs)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// df is static, so it outlives this activity. When an earlier instance left it set, the
		// new fragment replaces what is in the detail container instead of being added.
		if (df == null) {
			df = new FragmentDetail(id);
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction().add(R.id.detail, df);
			trans.commit();
		} else {
			df = new FragmentDetail(id);
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction().replace(R.id.detail, df);
			trans.commit();
		}
    	 	    	
	}
	
	@Override
    protected void onStart() {
    	super.onStart();
    }
    	
	@Override
	protected void onResume() {
	super.onResume();
	
	// notificationFlag is true only between onResume and onPause.
	MainActivity.notificationFlag = true;
	
	IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
    mReceiver = new ScreenReceiver();
    // A new receiver is registered on every resume and unregistered in onPause.
    registerReceiver(mReceiver, filter);

	WakeLocker.release();

	}
        
	
	@Override
    protected void onPause() {
	super.onPause();
	
	MainActivity.notificationFlag = false;
	unregisterReceiver(mReceiver);
	}
	

}
