package spel.as.smart4house;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the screens for ACTION_USER_PRESENT: once the user has unlocked the phone the
 * screen needs no holding, so the wake lock of a push notification is let go.
 */
public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			WakeLocker.release();
		}
	}
}
