/*
 * Covers push delivery, the login form and the registration form. Push tests build an intent the
 * way the push service does and broadcast it, then drive the GCMIntentService the receiver starts
 * by hand, idling its private looper so handling ends before the asserts. Results are read from
 * the device rows, from the notification with id 353 and from the latest wake lock. inFront sets
 * which activity the running-task list reports on top. The form tests compare toast texts and
 * count toasts, so a valid input is shown by the count not going up.
 */
package spel.as.smart4house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


public class PushAndLoginTest extends TestSupport {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sends the push intent as the push service does; the manifest's receiver hands it to GCMIntentService. */
	static void deliver(Intent push) {
		// The package name is added as the category, as the push service does for the app's
		// receiver.
		push.addCategory(app().getPackageName());
		app().sendBroadcast(push);
		// Idling the main looper runs the receiver, which starts the service; the started intent
		// is then checked to name GCMIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services, so the service is built and onStartCommand is
		// called with the same intent. IntentService handles it on the looper held in
		// mServiceLooper, which is idled so the message is handled before deliver returns.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
		service.onStartCommand(started, 0, 1);
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	/**
	 * Builds a RECEIVE intent with the extras a device push carries: serial, the type under
	 * typ_cidla, probe number, state, value and battery, plus the message text "Device".
	 */
	static Intent message(String serial, String type, String number, String state, String value, String battery) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("serial", serial).putExtra("typ_cidla", type)
				.putExtra("number", number).putExtra("state", state).putExtra("value", value)
				.putExtra("battery", battery).putExtra("message", "Device");
	}

	/**
	 * Returns the notification posted under id 353, or null when none is present.
	 */
	static Notification shown() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(353);
	}

	/**
	 * Reports one running task whose top activity is the package name followed by the given
	 * suffix, e.g. ".MainActivity".
	 */
	static void inFront(String activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app().getPackageName(), app().getPackageName() + activity);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		// Every call resets the screen-off timeout to 10, so the push test must set its longer
		// timeout after inFront.
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 10);
	}

	@Test
	public void firstStartRegistersOnceAndARegistrationIntentSetsTheId() throws Exception {
		// The first start stores a registration id and appVersion 1 in the MainActivity
		// preferences and copies the id into MainActivity.regId; a second start must leave the
		// same id, so registration runs once.
		mainActivity();
		SharedPreferences prefs = app().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		waitFor(() -> !prefs.getString(MainActivity.PROPERTY_REG_ID, "").isEmpty());
		String id = prefs.getString(MainActivity.PROPERTY_REG_ID, "");
		assertEquals(1, prefs.getInt("appVersion", 0));
		assertEquals(id, MainActivity.regId);
		mainActivity();
		settle();
		assertEquals(id, prefs.getString(MainActivity.PROPERTY_REG_ID, ""));

		// A REGISTRATION intent replaces regId with its registration_id extra.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "push-42"));
		assertEquals("push-42", MainActivity.regId);
	}

	@Test
	public void pushMessageStoresTheStateNotifiesWakesAndRefreshes() throws Exception {
		join("Kitchen", "000780A00001");
		inFront(".MainActivity");
		// The screen stays on for its timeout, and the service is free for the next message meanwhile.
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 5000);
		// The list refresh that the message starts waits until the stored message has been read.
		java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
		// The blocking task sits at the head of AsyncTask's serial executor for up to 10 seconds,
		// so later tasks on that executor run only after countDown.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await(10, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		// The water message stores state and battery in the device row and posts "S4H Device"
		// followed by the state.
		deliver(message("000780A00001", DeviceType.WaterLeakDetector, "1", "WATER", "0", "33"));
		assertEquals("WATER 33", String.join(" ", row("000780A00001", "state", "battery")));
		assertEquals("S4H Device WATER", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Timeline with a 5000 ms timeout: the second message arrives at 3000 ms, its lock is
		// still held at 6000 ms, past the first message's timeout, and is released by 8000 ms, so
		// the timeout counts from the latest message.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
		// A second message keeps the screen on for its own full timeout.
		deliver(message("000780A00001", DeviceType.WaterLeakDetector, "1", "WATER", "0", "33"));
		// The latest wake lock is the one taken for the second message.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
		assertTrue(lock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
		assertFalse(lock.isHeld());
		// Releasing the latch lets the queued refresh run, after which the row reads "NO WATER
		// 80".
		held.countDown();
		waitFor(() -> "NO WATER 80".equals(String.join(" ", row("000780A00001", "state", "battery"))));

		// With notificationFlag set and DetailActivity on top, after a further message there is no
		// notification with id 353.
		MainActivity.notificationFlag = true;
		inFront(".DetailActivity");
		deliver(message("000780A00001", DeviceType.WaterLeakDetector, "1", "NO WATER", "0", "34"));
		assertNull(shown());
	}

	@Test
	public void pushMessageBranchesByProbeNumberAndDeviceType() throws Exception {
		long therm = join("Hall", "000780A00003");
		join("Gate", "000780A00002");
		// The app has no task: the push still stores, notifies and wakes.
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 10);
		// The value 25.46 is stored rounded to 25.5; a LOW BATTERIES message with no value keeps
		// 25.5 and changes only state and battery.
		deliver(message("000780A00003", DeviceType.Thermometer, "1", "TEMP HI", "25.46", "50"));
		assertEquals("TEMP HI 25.5 50", String.join(" ", row("000780A00003", "state", "value", "battery")));
		deliver(message("000780A00003", DeviceType.Thermometer, "1", "LOW BATTERIES", null, "5"));
		assertEquals("LOW BATTERIES 25.5 5", String.join(" ", row("000780A00003", "state", "value", "battery")));

		// Probe 2 goes to sec_state and sec_value, with 3.04 stored as 3.0. While sec_probe is not
		// "true", the notification still shows the earlier LOW BATTERIES text; once setRow sets
		// it, TEMP OK is shown.
		deliver(message("000780A00003", DeviceType.Thermometer, "2", "TEMP LO", "3.04", "5"));
		assertEquals("TEMP LO 3.0", String.join(" ", row("000780A00003", "sec_state", "sec_value")));
		assertEquals("S4H Device LOW BATTERIES", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		setRow(therm, "sec_probe", "true");
		deliver(message("000780A00003", DeviceType.Thermometer, "2", "TEMP OK", "4", "5"));
		assertEquals("S4H Device TEMP OK", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Inputs 3 and 4 land in third_state and four_state; a RECONNECTED message on input 1
		// leaves state reading ON and updates only battery, to 61.
		deliver(message("000780A00002", DeviceType.DigitalInputs, "3", "OFF", "0", "60"));
		deliver(message("000780A00002", DeviceType.DigitalInputs, "4", "ON", "0", "60"));
		assertEquals("OFF ON 60", String.join(" ", row("000780A00002", "third_state", "four_state", "battery")));
		deliver(message("000780A00002", DeviceType.DigitalInputs, "1", "RECONNECTED", "0", "61"));
		assertEquals("ON 61", String.join(" ", row("000780A00002", "state", "battery")));
	}

	@Test
	public void loginChecksTheAddressAndPasswordAndForgotPasswordConfirms() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText mail = (EditText) login.findViewById(R.id.editPutMail);
		EditText pass = (EditText) login.findViewById(R.id.editPutPass);
		// Each bad address gives the same toast from both the login and the forgot-password
		// buttons, six toasts over the three inputs.
		for (String bad : new String[] { "", "me@examplecom", "me@.com" }) {
			mail.setText(bad);
			login.findViewById(R.id.login).performClick();
			assertEquals("Email address is incorrect", ShadowToast.getTextOfLatestToast());
			login.findViewById(R.id.buttonForget).performClick();
			assertEquals("Email address is incorrect", ShadowToast.getTextOfLatestToast());
		}
		// A valid address with an empty password gives the password toast, the seventh. After a
		// one-character password the count stays at 7, so login adds no toast.
		mail.setText("me@example.com");
		login.findViewById(R.id.login).performClick();
		assertEquals("Pass must has at least 1 character", ShadowToast.getTextOfLatestToast());
		pass.setText("x");
		login.findViewById(R.id.login).performClick();
		assertEquals(7, ShadowToast.shownToastCount());
		// Forgot password with a valid address shows the confirmation message.
		login.findViewById(R.id.buttonForget).performClick();
		assertTrue(messageShown("Your new password will be emailed to you."));
	}

	@Test
	public void registrationChecksAddressPasswordAndConfirmation() {
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// Each case fills address, password and confirmation and expects one toast whose text is
		// compared exactly as the screen shows it.
		String[][] cases = { { "me@examplecom", "x", "x", "Email adress is incorrect" },
				{ "me@example.com", "", "", "Pass must has at least 1 character" },
				{ "me@example.com", "x", "y", "Pass and confirmative pass must be the same " } };
		for (String[] c : cases) {
			((EditText) reg.findViewById(R.id.editPutMail)).setText(c[0]);
			((EditText) reg.findViewById(R.id.editPutPass)).setText(c[1]);
			((EditText) reg.findViewById(R.id.editConfirmPass)).setText(c[2]);
			reg.findViewById(R.id.register).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		((EditText) reg.findViewById(R.id.editConfirmPass)).setText("x");
		reg.findViewById(R.id.register).performClick();
		// With matching passwords the count stays at 3, so a valid form adds no toast.
		assertEquals(3, ShadowToast.shownToastCount());
	}
}
