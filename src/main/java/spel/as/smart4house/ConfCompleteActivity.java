/*
 * Shows FragmentConfComplete in the s4hconn layout. It keeps a ScreenReceiver registered for
 * ACTION_USER_PRESENT, which is sent when the user unlocks the device, from onCreate until
 * onDestroy.
 */
package spel.as.smart4house;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ConfCompleteActivity extends FragmentActivity {
	
	private BroadcastReceiver mReceiver;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.s4hconn);     
        
        FragmentConfComplete fraconfcomplete = new FragmentConfComplete();
        getSupportFragmentManager().beginTransaction().add(R.id.s4hConnFrame, fraconfcomplete).commit();
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
	    mReceiver = new ScreenReceiver();
	    registerReceiver(mReceiver, filter);

		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the single registration made in onCreate, one to one.
		unregisterReceiver(mReceiver);
	}
}
