package spel.as.smart4house;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the screen for a push notification and holds it until release() is called.
 */
public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context context) {
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "smart4house:WakeLock");
		wakeLock.acquire();
	}

	/**
	 * Safe when nothing is held.
	 */
	public static void release() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
