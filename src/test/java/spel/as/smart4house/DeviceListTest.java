/*
 * Robolectric checks of the device list and its dialogs. Devices are added through the Add dialog,
 * and each bad entry must be refused with its toast. Rows must refresh on resume, but not while
 * the phone is on the Smart4house network. Views reused for another row must show that row's own
 * state. The edit dialog must save names and serial, and delete must also clear a two-pane detail.
 * The provider's joined and single-row URIs are checked, along with its delete rules. The
 * StandIn.devices entries are changed to set what a refresh reports.
 */
package spel.as.smart4house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

public class DeviceListTest extends TestSupport {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int image(View row, int id) {
		// Returns the resource id the ImageView's drawable was created from, so icons can be
		// compared by id.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static AlertDialog openAdd(MainActivity main) throws InterruptedException {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.Add));
		// Waits until the Add dialog exists and is showing before handing it back.
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		return latestDialog();
	}

	static void fill(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** Fills the two fields with each case's values and taps Save: the case's toast shows and the dialog stays. */
	static void assertEachRefused(AlertDialog dialog, int first, int second, String[][] cases) {
		for (String[] c : cases) {
			fill(dialog, first, c[0]);
			fill(dialog, second, c[1]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The toast checked is the latest one, so each case must raise its own toast.
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
	}

	@Test
	public void addSendsJoinAndTheListShowsTheDevice() throws Exception {
		MainActivity main = mainActivity();
		AlertDialog add = openAdd(main);
		fill(add, R.id.editTextName, "Hall");
		// The serial is typed in lower case. The settings query below finds it in upper case.
		fill(add, R.id.editTextSerial, "000780a00003");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> FragmentSensorList.listView.getCount() == 1);

		assertFalse(add.isShowing());
		View row = listRow(0);
		assertEquals("Hall", text(row, R.id.sensorTitle));
		assertEquals("TEMP OK", text(row, R.id.sensorState));
		// Celsius is the unit when switchCelsFar has not been set.
		assertEquals("21.5 \u00b0C", text(row, R.id.actTemp));
		assertEquals(R.drawable.thermometer, image(row, R.id.typeImg));
		assertEquals(R.drawable.ok_button, image(row, R.id.stateImg));
		Cursor settings = main.getContentResolver().query(MyContentProvider.CONTENT_URI_THERM_SETTINGS,
				new String[] { "hi_limit" }, "serial=?", new String[] { "000780A00003" }, null);
		settings.moveToFirst();
		// A thermometer added this way gets a settings row whose hi_limit is 30.
		assertEquals("30", settings.getString(0));
		settings.close();
	}

	@Test
	public void addRefusesEachBadEntryAndStaysOpen() throws Exception {
		join("Kitchen", "000780A00001");
		MainActivity main = mainActivity();
		AlertDialog add = openAdd(main);
		// The cases are an empty name, an 11-character serial, a prefix of 000781, and the Kitchen
		// serial typed in lower case, which still counts as a duplicate.
		String[][] cases = { { "", "000780A00003", "Name must has at least 1 character" },
				{ "Hall", "000780A0003", "Serial must has 12 characters" },
				{ "Hall", "000781A00003", "Device MAC must starts by 000780" },
				{ "Hall", "000780a00001", "Serial is already inserted" } };
		assertEachRefused(add, R.id.editTextName, R.id.editTextSerial, cases);
		waitFor(() -> true);
		// No refused entry reaches the list; only Kitchen remains.
		assertEquals(1, FragmentSensorList.listView.getCount());
	}

	@Test
	public void resumeRefreshesEveryProbeAndTheListShowsIt() throws Exception {
		long therm = join("Hall", "000780A00003");
		long inputs = join("Gate", "000780A00002");
		setRow(therm, "sec_probe", "true", "sec_title", "Outside");
		ContentValues third = new ContentValues();
		third.put("third_probe", "true");
		third.put("third_title", "Door");
		Context context = RuntimeEnvironment.getApplication();
		context.getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, third, "sensor_id=" + inputs,
				null);
		context.getSharedPreferences("spel.as.smart4house", Context.MODE_PRIVATE).edit()
				.putBoolean("switchCelsFar", true).commit();
		StandIn.devices.get("000780A00003").states[0] = "TEMP LO";
		StandIn.devices.get("000780A00003").values[0] = "10";
		StandIn.devices.get("000780A00002").states[2] = "OFF";
		// On the Smart4house network, resume leaves the stored state at TEMP OK.
		WifiSetUpTest.wifi("Smart4house");
		mainActivity();
		settle();
		assertEquals("TEMP OK", row("000780A00003", "state")[0]);

		WifiSetUpTest.wifi("Home net");
		mainActivity();
		// After the switch to Home net, resume must store the new states for both devices before
		// the list shows them.
		waitFor(() -> "TEMP LO".equals(row("000780A00003", "state")[0]) && "OFF".equals(row("000780A00002", "third_state")[0]));
		waitFor(() -> "TEMP LO".equals(text(listRow(0), R.id.sensorState))
				&& "OFF".equals(text(listRow(1), R.id.sensorStateThird)));
		View thermRow = listRow(0);
		// The 10 °C from the device shows as 10 × 9 / 5 + 32 = 50.0 °F.
		assertEquals("50.0 \u00b0F", text(thermRow, R.id.actTemp));
		assertEquals(R.drawable.low_button, image(thermRow, R.id.stateImg));
		assertEquals("TEMP HI", text(thermRow, R.id.sensorStateSec));
		assertEquals("86.9 \u00b0F", text(thermRow, R.id.actTempSec));
		// The thermometer row hides the battery icon, while the inputs row shows it.
		assertEquals(View.GONE, thermRow.findViewById(R.id.imgBatList).getVisibility());
		View inputsRow = listRow(1);
		assertEquals("Door", text(inputsRow, R.id.sensorTitleThird));
		assertEquals(R.drawable.red_mini, image(inputsRow, R.id.stateImgThird));
		// The fourth input was never enabled, so its state view is gone.
		assertEquals(View.GONE, inputsRow.findViewById(R.id.sensorStateFour).getVisibility());
		assertEquals(View.VISIBLE, inputsRow.findViewById(R.id.imgBatList).getVisibility());
	}

	@Test
	public void rowsOfAnyTypeAndReusedRowsShowTheirOwnState() throws Exception {
		join("Hall", "000780A00003");
		join("Kitchen", "000780A00001");
		StandIn.devices.get("000780A00003").states[0] = "PROBE DISCONNECTED";
		ContentValues other = new ContentValues();
		// A row of type 9, inserted straight through the provider, must still be listed with its
		// title.
		other.put("type", "9");
		other.put("title", "Siren");
		other.put("serial", "000780A00009");
		other.put("state", "OK");
		other.put("battery", "90");
		other.put("sec_probe", "false");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MyContentProvider.CONTENT_URI_WLDS, other);
		mainActivity();
		waitFor(() -> "PROBE DISCONNECTED".equals(row("000780A00003", "state")[0]));
		waitFor(() -> listRow(0).findViewById(R.id.stateImg).getVisibility() == View.GONE);
		// The view showing the disconnected probe, whose icon is gone, is reused for row 1. The
		// leak row must show its icon and state again.
		View leakRow = FragmentSensorList.listView.getAdapter().getView(1, listRow(0), FragmentSensorList.listView);
		assertEquals(View.VISIBLE, leakRow.findViewById(R.id.stateImg).getVisibility());
		assertEquals(View.VISIBLE, leakRow.findViewById(R.id.sensorState).getVisibility());
		assertEquals("Siren", text(listRow(2), R.id.sensorTitle));
	}

	@Test
	public void editSendsUpdateInputsAndStoresTheNewNamesAndSerial() throws Exception {
		long inputs = join("Gate", "000780A00002");
		setRow(inputs, "sec_probe", "true", "sec_title", "Two");
		ContentValues more = new ContentValues();
		more.put("third_probe", "true");
		more.put("third_title", "Three");
		more.put("four_probe", "true");
		more.put("four_title", "Four");
		RuntimeEnvironment.getApplication().getContentResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS,
				more, "sensor_id=" + inputs, null);
		join("Kitchen", "000780A00001");
		MainActivity main = mainActivity();
		// The context menu item carries the device id, so the edit dialog opens for the inputs
		// device.
		sensorList(main).onContextItemSelected(contextItem(R.id.mnu_edit, inputs));
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		AlertDialog edit = latestDialog();
		fill(edit, R.id.editTextName, "Garden gate");
		fill(edit, R.id.editTextNameSecondary, "Bell");
		fill(edit, R.id.editTextNameThird, "Window");
		String[][] refused = { { "000780A00002", "", "Name must has at least 1 character" },
				{ "000780a00001", "Garage", "Serial is already inserted" } };
		// These cases use the serial field and the fourth-name field. A blank fourth name is
		// refused, and so is Kitchen's serial.
		assertEachRefused(edit, R.id.editTextSerial, R.id.editTextNameFourth, refused);
		// A new serial typed in lower case is stored as 000780A00009.
		fill(edit, R.id.editTextSerial, "000780a00009");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> row("000780A00009", "four_title") != null && "Garage".equals(row("000780A00009", "four_title")[0]));

		assertEquals("Garden gate|Bell|Window|Garage",
				String.join("|", row("000780A00009", "title", "sec_title", "third_title", "four_title")));
		// The device now carries the new name under the new serial, so the edit was sent to it as
		// well as stored.
		assertEquals("Garden gate", StandIn.devices.get("000780A00009").names[0]);
		waitFor(() -> "Garden gate".equals(text(listRow(0), R.id.sensorTitle))
				&& "Garage".equals(text(listRow(0), R.id.sensorTitleSFour)));
	}

	@Test
	@Config(qualifiers = "sw600dp-w800dp-h1000dp")
	public void deleteRemovesTheRowAndClearsTheDetailPaneShowingIt() throws Exception {
		long leak = join("Kitchen", "000780A00001");
		join("Hall", "000780A00003");
		MainActivity main = mainActivity();
		waitFor(() -> FragmentSensorList.listView.getCount() == 2);
		FragmentSensorList.listView.performItemClick(listRow(0), 0, leak);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.viewer) instanceof FragmentDetail);

		sensorList(main).onContextItemSelected(contextItem(R.id.mnu_delete, leak));
		waitFor(() -> FragmentSensorList.listView.getCount() == 1);
		assertNull(row("000780A00001", "_id"));
		// Deleting the device shown in the pane replaces its detail with FragmentNoSelection.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.viewer) instanceof FragmentNoSelection);
	}

	@Test
	public void providerJoinsSettingsRowsAndDeletesThemWithTheDevice() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues device = new ContentValues();
		device.put("type", DeviceType.DigitalInputs);
		device.put("title", "Gate");
		long gate = ContentUris.parseId(resolver.insert(MyContentProvider.CONTENT_URI_WLDS, device));
		device.put("title", "Sink");
		resolver.insert(MyContentProvider.CONTENT_URI_WLDS, device);
		ContentValues settings = new ContentValues();
		settings.put("sensor_id", gate);
		settings.put("third_title", "Door");
		resolver.insert(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, settings);
		// sensor_id is unique in the settings table, so a second row for the same device is
		// refused and the returned id is −1.
		Uri again = resolver.insert(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, settings);
		assertEquals(-1, ContentUris.parseId(again));

		Cursor c = resolver.query(MyContentProvider.CONTENT_URI_INPUTS, new String[] { "title", "third_title" }, null,
				null, "_id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Gate Door", c.getString(0) + " " + c.getString(1));
		c.moveToNext();
		assertEquals("Sink null", c.getString(0) + " " + c.getString(1));
		c.close();

		Uri gateUri = ContentUris.withAppendedId(MyContentProvider.CONTENT_URI_WLDS, gate);
		// An id appended to each of the three URIs must select exactly the gate's one row.
		for (Uri single : new Uri[] { gateUri, ContentUris.withAppendedId(MyContentProvider.CONTENT_URI_SETTINGS, gate),
				ContentUris.withAppendedId(MyContentProvider.CONTENT_URI_INPUTS, gate) }) {
			Cursor one = resolver.query(single, null, null, null, null);
			assertEquals(single.toString(), 1, one.getCount());
			one.close();
		}
		// On an id URI, the selection narrows the match further. The gate's title is not Sink, so
		// nothing is deleted.
		assertEquals(0, resolver.delete(gateUri, "title=?", new String[] { "Sink" }));
		assertEquals(1, resolver.delete(gateUri, null, null));
		Cursor left = resolver.query(MyContentProvider.CONTENT_URI_SETTINGS, null, null, null, null);
		// Only the gate had a settings row, and deleting the gate removed it too.
		assertEquals(0, left.getCount());
		left.close();
	}
}
