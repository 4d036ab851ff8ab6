/*
 * Exercises the email-notification screens under Robolectric: the address screen that checks,
 * sends and stores an address, the device chooser that sends and stores a per-device email flag,
 * and the remove screen. Each test builds screens through open, which drives the full lifecycle
 * and settles before any view is read. Results are read from the Email table through storedEmail,
 * from the device rows through row, and from the StandIn fields the requests change. Dialog
 * confirmations and started-activity checks follow each request, so the asserts depend on the
 * order in which the clicks are made.
 */
package spel.as.smart4house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

public class EmailTest extends TestSupport {
	/**
	 * Text of the confirmation dialog that both the save test and the remove test wait for before
	 * pressing its positive button.
	 */
	static final String CONFIRM = "Check your email for confirmation";

	/**
	 * setup drives the activity through create, start and resume; settle runs before returning so
	 * a test begins after the screen's startup work.
	 */
	static <T extends Activity> T open(Class<T> screen) throws InterruptedException {
		T activity = Robolectric.buildActivity(screen).setup().get();
		settle();
		return activity;
	}

	static String storedEmail() {
		SQLiteDatabase db = new MyDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.query("Email", new String[] { "email", "email_mess" }, null, null, null, null, null);
		String stored = c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
		c.close();
		return stored;
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so consecutive calls check consecutive
	 * starts: after the dialog click, MainActivity must come first and EmailChooseActivity second.
	 */
	static void started(Activity from, Class<?> screen) throws InterruptedException {
		waitFor(() -> true);
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void saveSendsTheAddressAndStoresItOnceAccepted() throws Exception {
		// A row is inserted before the screen opens; the null and blank asserts below show that
		// opening the screen leaves the table empty and the edit box blank instead of loading this
		// address.
		ContentValues old = new ContentValues();
		old.put("email", "old@example.com");
		new MyDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("Email", null, old);
		EmailMainActivity email = open(EmailMainActivity.class);
		assertNull(storedEmail());
		assertEquals("", ((EditText) email.findViewById(R.id.editTextEmail)).getText().toString());

		((EditText) email.findViewById(R.id.editTextEmail)).setText("me@example.com");
		((CheckBox) email.findViewById(R.id.checkBoxEmailMessaging)).setChecked(true);
		assertTrue(email.findViewById(R.id.buttonEmailChooseDevices).isShown());
		email.findViewById(R.id.login).performClick();
		waitFor(() -> messageShown(CONFIRM));
		assertEquals("me@example.com true", storedEmail());
		assertEquals("me@example.com", StandIn.email);
		// Confirming the dialog starts MainActivity, and only then is the chooser button clicked
		// on the same screen.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		started(email, MainActivity.class);
		email.findViewById(R.id.buttonEmailChooseDevices).performClick();
		started(email, EmailChooseActivity.class);

		// A fresh screen saves another address without touching its box, and the stored flag still
		// reads true.
		EmailMainActivity again = open(EmailMainActivity.class);
		((EditText) again.findViewById(R.id.editTextEmail)).setText("new@example.com");
		again.findViewById(R.id.login).performClick();
		waitFor(() -> storedEmail().startsWith("new@"));
		assertEquals("new@example.com true", storedEmail());
	}

	@Test
	public void saveAndTheEnableBoxRefuseMalformedAddresses() throws Exception {
		EmailMainActivity email = open(EmailMainActivity.class);
		EditText address = (EditText) email.findViewById(R.id.editTextEmail);
		CheckBox enable = (CheckBox) email.findViewById(R.id.checkBoxEmailMessaging);
		// Each malformed address, the empty string included, must raise the toast on save and keep
		// the enable box unchecked when the test tries to check it; the input is passed as the
		// assert message so a failure names it.
		for (String bad : new String[] { "", "me@examplecom", ".me@example.com", "me@.com", "me@example." }) {
			address.setText(bad);
			email.findViewById(R.id.login).performClick();
			assertEquals(bad, "Email address is incorrect", ShadowToast.getTextOfLatestToast());
			enable.setChecked(true);
			assertFalse(bad, enable.isChecked());
		}
		settle();
		assertNull(StandIn.email);

		// j.d@host passes the screen's own check, but the refusal comes back as a message naming
		// the address, and nothing is stored.
		address.setText("j.d@host");
		email.findViewById(R.id.login).performClick();
		waitFor(() -> messageShown("The server refuses the address j.d@host"));
		assertNull(storedEmail());
	}

	@Test
	public void chooserSendsEachDevicesFlagAndStoresItForThatDevice() throws Exception {
		// The Gate device's third input is enabled and titled Door, so its chooser row reads
		// "Gate, Door" while Kitchen shows only its title.
		join("Kitchen", "000780A00001");
		long gate = join("Gate", "000780A00002");
		ContentValues door = new ContentValues();
		door.put("third_probe", "true");
		door.put("third_title", "Door");
		RuntimeEnvironment.getApplication().getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS,
				door, "sensor_id=" + gate, null);
		FragmentSensorList.selectedId = gate;
		EmailChooseActivity chooser = open(EmailChooseActivity.class);
		ListView list = (ListView) chooser.findViewById(R.id.chooseDeviceList);
		// populateItems lays out the list so getChildAt returns real row views with their
		// checkboxes.
		shadowOf(list).populateItems();
		assertEquals("Kitchen", ((TextView) list.getChildAt(0).findViewById(R.id.chooseDeviceName)).getText());
		assertEquals("Gate, Door", ((TextView) list.getChildAt(1).findViewById(R.id.chooseDeviceName)).getText());

		((CheckBox) list.getChildAt(0).findViewById(R.id.chooseDeviceAllowEmailsCheck)).setChecked(true);
		// Checking the Kitchen box stores "true" in its email_not column while Gate still holds
		// "1"; the column takes the "true"/"false" strings once a box is toggled.
		waitFor(() -> "true".equals(row("000780A00001", "email_not")[0]));
		assertEquals("1", row("000780A00002", "email_not")[0]);
		((CheckBox) list.getChildAt(1).findViewById(R.id.chooseDeviceAllowEmailsCheck)).setChecked(true);
		waitFor(() -> "true".equals(row("000780A00002", "email_not")[0]));
		((CheckBox) list.getChildAt(0).findViewById(R.id.chooseDeviceAllowEmailsCheck)).setChecked(false);
		waitFor(() -> "false".equals(row("000780A00001", "email_not")[0]));
		// After checking Kitchen, checking Gate and unchecking Kitchen, StandIn holds emailNotif 0
		// for Kitchen and 1 for Gate.
		assertEquals("0 1", StandIn.devices.get("000780A00001").emailNotif + " " + StandIn.devices.get("000780A00002").emailNotif);

		// The screen goes off and on before the list is laid out.
		ListView again = (ListView) Robolectric.buildActivity(EmailChooseActivity.class).setup().pause().resume().get()
				.findViewById(R.id.chooseDeviceList);
		shadowOf(again).populateItems();
		// The rebuilt screen, paused and resumed before layout, shows the stored flags: Kitchen
		// unchecked and Gate checked.
		assertFalse(((CheckBox) again.getChildAt(0).findViewById(R.id.chooseDeviceAllowEmailsCheck)).isChecked());
		assertTrue(((CheckBox) again.getChildAt(1).findViewById(R.id.chooseDeviceAllowEmailsCheck)).isChecked());
		// Scrolling reuses the first row for the second device: that sends nothing.
		EmailChooseActivity.dataAdapter.getView(1, again.getChildAt(0), again);
		// getView rebinds Kitchen's row view for position 1; setting Gate's state on the reused
		// box must not send anything, so both emailNotif values stay 0 and 1.
		settle();
		assertEquals("0 1", StandIn.devices.get("000780A00001").emailNotif + " " + StandIn.devices.get("000780A00002").emailNotif);
	}

	@Test
	public void removeSendsTheAddressAndConfirms() throws Exception {
		// StandIn.email is set before the screen opens, yet the edit box still opens blank.
		StandIn.email = "me@example.com";
		EmailMainActivity email = open(EmailMainActivity.class);
		assertEquals("", ((EditText) email.findViewById(R.id.editTextEmail)).getText().toString());
		// The remove button starts EmailRemoveActivity; Robolectric does not launch started
		// intents, so the test opens that screen itself.
		email.findViewById(R.id.buttonRemoveEmail).performClick();
		started(email, EmailRemoveActivity.class);
		EmailRemoveActivity remove = open(EmailRemoveActivity.class);
		((EditText) remove.findViewById(R.id.editTextEmailToRemove)).setText("me@example.com");
		remove.findViewById(R.id.buttonRemove).performClick();
		waitFor(() -> messageShown(CONFIRM));
		// The remove request clears StandIn.email, and confirming the dialog goes back to
		// EmailMainActivity.
		assertNull(StandIn.email);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		started(remove, EmailMainActivity.class);
	}
}
