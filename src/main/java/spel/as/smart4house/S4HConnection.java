/*
 * Shows FragmentS4hConnection in the s4hConnFrame container and reacts to ACTION_USER_PRESENT
 * through a ScreenReceiver between onCreate and onDestroy.
 */
package spel.as.smart4house;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class S4HConnection extends FragmentActivity {

	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s4hconn);

		// A new fragment is added on every onCreate, with no check of savedInstanceState.
		FragmentS4hConnection pf = new FragmentS4hConnection();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.s4hConnFrame, pf).commit();

		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);

		mReceiver = new ScreenReceiver();

		// Must stay paired with the unregister call in onDestroy.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
