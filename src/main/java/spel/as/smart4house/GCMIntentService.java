/*
 * Handles GCM push messages about sensors, turning each into database updates, optional refresh
 * requests and a notification. onMessage finds the sensor by serial in SensorsMain and writes the
 * reported state, value, type and battery into the provider's tables. It asks the server for new
 * data when that sensor is on screen, then shows a notification and acquires a wake lock. When
 * MainActivity.notificationFlag is set, the lock is released after about three seconds; otherwise
 * a main-looper handler releases it after the system screen timeout. The registration id is stored
 * in MainActivity.regId, which the settings screens send with their requests.
 */
package spel.as.smart4house;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {

	/** Releases the screen after its timeout; a newer message restarts the wait. */
	private static final Handler screenTimeout = new Handler(Looper.getMainLooper());

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Method called on device registred
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {

		MainActivity.regId = registrationId;
	}

	/**
	 * Method called on device unregred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		// Computed only for states other than "CHECK DEVICE" and "LOW BATTERIES", and written
		// below only under the same rule, so null never reaches value or sec_value.
		String valueFromNotification = null;

		String stateFromNotification = intent.getStringExtra("state");
		if (!stateFromNotification.equals("CHECK DEVICE") && !stateFromNotification.equals("LOW BATTERIES")) {
			// Rounds to one decimal in the default locale, then replaces a decimal comma with a
			// point. Example: "21.46" formats as "21,5" in a comma locale and becomes "21.5".
			valueFromNotification = String.format("%.1f", Double.valueOf(intent.getStringExtra("value"))).replace(",", ".");
		}


		ContentValues values = new ContentValues();

		ContentValues valuesBin = new ContentValues();


		String ser = intent.getStringExtra("serial");
		MyDatabaseHelper dbHelper = new MyDatabaseHelper(getApplicationContext());
		SQLiteDatabase db2 = dbHelper.getReadableDatabase();
		// c stays open until after the refresh check, because sec_probe is read from it there.
		Cursor c = db2.query("SensorsMain", new String[]{"_id", "sec_probe"}, "serial= ?", new String[]{ser}, null, null, null);
		// A message for a serial with no row here has nothing to store or show.
		if (!c.moveToFirst()) {
			c.close();
			db2.close();
			return;
		}
		String idNotifFromDb = c.getString(c.getColumnIndex("_id"));




		// The number extra picks the target. "1" and "2" set state and sec_state in the sensor row
		// updated below; "3" and "4" update the inputs settings row with this sensor_id at once.
		// "LOW BATTERIES" and "RECONNECTED" change no state here.
		if (!stateFromNotification.equals("LOW BATTERIES") && !stateFromNotification.equals("RECONNECTED")) {
			if (intent.getStringExtra("number").equals("1")) {
				values.put("state",  stateFromNotification);
			} else if (intent.getStringExtra("number").equals("2")) {
				values.put("sec_state",  stateFromNotification);
			} else if (intent.getStringExtra("number").equals("3")) {
				valuesBin.put("third_state", stateFromNotification);
				context.getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, valuesBin, "sensor_id=?", new String[]{idNotifFromDb});
			} else if (intent.getStringExtra("number").equals("4")) {
				valuesBin.put("four_state", stateFromNotification);
				context.getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, valuesBin, "sensor_id=?", new String[]{idNotifFromDb});
			}
		}
		// Each branch sets the type column; for thermometers, probes 1 and 2 also get their state
		// and temperature.
		if (intent.getStringExtra("typ_cidla").equals(DeviceType.WaterLeakDetector)) {
			values.put("type",  DeviceType.WaterLeakDetector);
		} else if (intent.getStringExtra("typ_cidla").equals(DeviceType.Thermometer)) {

			if (intent.getStringExtra("number").equals("1")) {
				values.put("state",  stateFromNotification);
				if (!stateFromNotification.equals("CHECK DEVICE") && !stateFromNotification.equals("LOW BATTERIES")) {

					values.put("value",  valueFromNotification);
				}
			} else if (intent.getStringExtra("number").equals("2")) {
				values.put("sec_state",  stateFromNotification);
				if (!stateFromNotification.equals("CHECK DEVICE") && !stateFromNotification.equals("LOW BATTERIES")) {

					values.put("sec_value", valueFromNotification);
				}
			}
			values.put("type",  DeviceType.Thermometer);
		} else if (intent.getStringExtra("typ_cidla").equals(DeviceType.DigitalInputs)) {
			values.put("type",  DeviceType.DigitalInputs);

					// Inserts an inputs settings row keyed by this sensor's id on every
					// digital-input message.
					ContentValues val2 = new ContentValues();
					val2.put("sensor_id", idNotifFromDb);
					context.getContentResolver().insert(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, val2);

		}
		// The battery is written for every message, and all collected values go into one update
		// matched by serial.
		values.put("battery",  intent.getStringExtra("battery"));


		context.getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, values, "serial=?", new String[]{intent.getStringExtra("serial")});

		String secP = c.getString(c.getColumnIndex("sec_probe"));
		// "getdata" is sent only when this sensor is the selected one, the detail screen is on tab
		// 0 and screen_type names a tablet. A sec_probe of "true" is passed as "1", anything else
		// as "0".
		if (Long.parseLong(idNotifFromDb) == FragmentSensorList.selectedId && FragmentDetail.mCurrentTab == 0 &&
				(context.getString(R.string.screen_type).equals("10-inch-tablet") || context.getString(R.string.screen_type).equals("7-inch-tablet")))  {

			Https conhist = new Https(getApplicationContext());
			conhist.HttpsSend("getdata", null, ser, null, null, null, null, secP.equals("true") ? "1" : "0", null);

		}



		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		// Only the top task is checked, and the device list is refreshed only when MainActivity is
		// in front. The list holds only the app's own tasks, so it is empty when the app is closed.
		if (!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getShortClassName().equals(".MainActivity")) {
			Https conGetStat = new Https(this);
			conGetStat.HttpsSend("updatedevice", Installation.id(this), intent.getStringExtra("serial"), null, null, null, null, null, null);
		}

		c.close();
		db2.close();

		// Screen timeout in milliseconds, or -1 when the setting cannot be read.
		long tim = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);

		// The notification is skipped only for second-probe messages when the stored sec_probe is
		// "false"; every other message notifies and wakes the screen.
		if (!intent.getStringExtra("number").equals("2") || !secP.equals("false")) {
			generateNotification(context,
					"S4H " + intent.getStringExtra("message") + " " + intent.getStringExtra("state"))
			;
			WakeLocker.acquire(getApplicationContext());

			// With the flag set, the notification stays up for about three seconds and is then
			// removed by its id, 353, before the wake lock is released on this worker thread.
			if (MainActivity.notificationFlag) {
				try {
					// Sleep for 3 seconds
					Thread.sleep(3000);
				} catch (Exception e) {
					Log.e("GCMBaseIntentService", e.getMessage());
				}
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(353);
			} else {
				// The screen stays on for its timeout (at once for -1); the worker goes on to the
				// next message meanwhile.
				screenTimeout.removeCallbacksAndMessages(null);
				// Example: with a 30000 ms timeout, messages at 0 s and 10 s lead to a single
				// release at 40 s.
				screenTimeout.postDelayed(new Runnable() {
					public void run() {
						WakeLocker.release();
					}
				}, Math.max(tim, 0));
				// Returning skips the immediate release below and leaves it to the posted
				// runnable.
				return;
			}


			WakeLocker.release();
		}
	}

	/**
	 * Method called on Error
	 **/
	@Override
	protected void onError(Context context, String errorId) {}

	/**
	 * Create a notification
	 * */
	private static void generateNotification(Context context, String message) {
		// Every notification uses id 353, so a new message replaces the previous one and the
		// cancel in onMessage removes it. It plays the default sound and vibration, opens
		// MainActivity when tapped and then clears itself.
		int icon = R.drawable.smart4house_white;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);

		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent =
				PendingIntent.getActivity(context, 0, notificationIntent, 0);
		// The builder's result replaces the notification made above, so only the builder's
		// settings and the flags added afterwards apply.
		notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message).setWhen(when)
				.setContentTitle(title).setContentText(message).setContentIntent(intent).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;


			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		notificationManager.notify(353, notification);
	}


	/**
	 * Posts a text-only notification with the default sound under its own id, 222, so it neither
	 * replaces the 353 notification nor is cancelled with it.
	 */
	private static  void generateNotificationSound(Context context, String message) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();

		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent =
				PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification = new Notification.Builder(context).setContentTitle(title).setContentText(message)
				.setContentIntent(intent).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notificationManager.notify(222, notification);
	}
}
