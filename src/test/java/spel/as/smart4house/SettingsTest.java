/*
 * Tests the Settings tab of the detail screen for thermometers, leak detectors, input boxes and
 * relays. It covers how stored values load into the controls, which limits saving refuses, the
 * name dialog that enabling an untitled probe opens, and what comes back when a request fails.
 * settings opens the detail screen for a row, switches to the given tab and settles, and set,
 * check and click drive the toggles, seek bars and buttons by view id. Results are read from the
 * provider's settings tables, the device rows, StandIn devices, toasts and dialogs.
 */
package spel.as.smart4house;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

public class SettingsTest extends TestSupport {

	/** Opens the device's Settings tab, its last one. */
	static DetailActivity settings(long id, int tab) throws InterruptedException {
		DetailActivity detail = DetailTest.openDetail(id);
		DetailTest.tabFragment(detail, tab);
		settle();
		return detail;
	}

	static void set(DetailActivity detail, int toggle, int seek, boolean on, int progress) {
		((CompoundButton) detail.findViewById(toggle)).setChecked(on);
		((SeekBar) detail.findViewById(seek)).setProgress(progress);
	}

	static void click(DetailActivity detail, int id) {
		detail.findViewById(id).performClick();
	}

	static void check(DetailActivity detail, int id, boolean checked) {
		((CompoundButton) detail.findViewById(id)).setChecked(checked);
	}

	@Test
	public void thermometerSettingsLoadSaveAndFlipTheUnit() throws Exception {
		// Twelve leak detectors, serials ending 10 to 21, come first, so the thermometer joins as
		// the thirteenth row, at position 12.
		for (int i = 10; i < 22; i++) {
			android.content.ContentValues leak = new android.content.ContentValues();
			leak.put("type", DeviceType.WaterLeakDetector);
			leak.put("title", "Leak " + i);
			leak.put("serial", "000780B000" + i);
			leak.put("state", "NO WATER");
			leak.put("battery", "90");
			leak.put("sec_probe", "false");
			detailResolver().insert(MyContentProvider.CONTENT_URI_WLDS, leak);
		}
		long therm = join("Hall", "000780A00003");
		// Limits are ordered first high, first low, second high, second low, with the switch "1"
		// loading as an enabled toggle.
		StandIn.devices.get("000780A00003").limits = new String[] { "28", "12", "-5", "-20" };
		StandIn.devices.get("000780A00003").limitSwitches = new String[] { "1", "0", "0", "1" };
		StandIn.devices.get("000780A00003").frequency = "30";
		DetailActivity detail = settings(therm, 2);
		// The list behind is scrolled down to the thermometer, its last row.
		FragmentSensorList.listView.setSelection(12);
		waitFor(() -> FragmentSensorList.listView.getFirstVisiblePosition() > 0);
		// The first high limit 28 shows directly on seekBar1, while the second probe's high limit
		// -5 shows as 25 on seekBar3, an offset of 30 that the table stores as well.
		waitFor(() -> ((SeekBar) detail.findViewById(R.id.seekBar1)).getProgress() == 28);
		assertEquals(25, ((SeekBar) detail.findViewById(R.id.seekBar3)).getProgress());
		// Stored as the screen stores and reads them: "true"/"false" and the offset progress.
		android.database.Cursor fromCloud = detail.getContentResolver().query(MyContentProvider.CONTENT_URI_THERM_SETTINGS,
				new String[] { "hilim_enable", "lowlim_sec_enable", "hi_limit_sec" }, "serial=?",
				new String[] { "000780A00003" }, null);
		fromCloud.moveToFirst();
		assertEquals("true true 25", fromCloud.getString(0) + " " + fromCloud.getString(1) + " " + fromCloud.getString(2));
		fromCloud.close();
		assertTrue(((CompoundButton) detail.findViewById(R.id.toggleFirstHi)).isChecked());
		assertFalse(((CompoundButton) detail.findViewById(R.id.toggleFirstLo)).isChecked());
		assertEquals("-5", ((TextView) detail.findViewById(R.id.secondHiValueText)).getText());
		// Frequency 30 shows as picker value 3 and is stored as "3"; letting the picker come to
		// rest raises the consumption warning toast.
		NumberPicker frequency = (NumberPicker) detail.findViewById(R.id.numberPicker1);
		assertEquals(3, frequency.getValue());
		ReflectionHelpers.<NumberPicker.OnScrollListener>getField(frequency, "mOnScrollListener")
				.onScrollStateChange(frequency, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(detail.getString(R.string.ConsumptionWarn), ShadowToast.getTextOfLatestToast());

		set(detail, R.id.toggleFirstLo, R.id.seekBar2, true, 20);
		set(detail, R.id.toggleFirstHi, R.id.seekBar1, true, 25);
		// After setting first low 20, first high 25 and the unit switch, saving shows the
		// settings-change dialog and sends limits 25, 20 with the second probe's -5 and -20
		// unchanged, frequency 30 and unit "3", then hides the progress layout.
		check(detail, R.id.cfSwitch, true);
		click(detail, R.id.saveSettingsButton);
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		assertEquals(detail.getString(R.string.SettingsChange),
				((TextView) latestDialog().findViewById(android.R.id.message)).getText());
		assertArrayEquals(new String[] { "25", "20", "-5", "-20" }, StandIn.devices.get("000780A00003").limits);
		assertEquals("30", StandIn.devices.get("000780A00003").frequency);
		assertEquals("3", StandIn.devices.get("000780A00003").unit);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.prog_lay).getVisibility());
		android.database.Cursor c = detail.getContentResolver().query(MyContentProvider.CONTENT_URI_THERM_SETTINGS,
				new String[] { "hi_limit", "low_limit", "fc_switch", "freq" }, "serial=?",
				new String[] { "000780A00003" }, null);
		c.moveToFirst();
		assertEquals("25 20 true 3", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
		c.close();
		// The unit choice is also kept as switchCelsFar in the app's preferences.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("spel.as.smart4house", Context.MODE_PRIVATE)
				.getBoolean("switchCelsFar", false));
		// The last visible list row is the thermometer scrolled into view earlier, and it now
		// shows its temperature in Fahrenheit.
		View thermRow = FragmentSensorList.listView.getChildAt(FragmentSensorList.listView.getChildCount() - 1);
		assertEquals("70.7 \u00b0F", ((TextView) thermRow.findViewById(R.id.actTemp)).getText().toString());
	}

	@Test
	public void thermometerSaveRefusesLimitsNotAboveTheLowOnes() throws Exception {
		long therm = join("Hall", "000780A00003");
		DetailActivity detail = settings(therm, 2);
		waitFor(() -> detail.findViewById(R.id.prog_lay).getVisibility() == View.INVISIBLE);
		set(detail, R.id.toggleFirstHi, R.id.seekBar1, true, 20);
		set(detail, R.id.toggleFirstLo, R.id.seekBar2, true, 20);
		// Equal first limits of 20 are refused with WronglimitFirst, and the progress layout stays
		// hidden.
		click(detail, R.id.saveSettingsButton);
		assertEquals(detail.getString(R.string.WronglimitFirst), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.prog_lay).getVisibility());

		set(detail, R.id.toggleFirstLo, R.id.seekBar2, true, 10);
		set(detail, R.id.toggleSecondHi, R.id.seekBar3, true, 40);
		set(detail, R.id.toggleSecondLo, R.id.seekBar4, true, 40);
		// Checking the secondary probe before it has a title opens a dialog, and cancelling it
		// unchecks the box. Once setRow gives the row a title, the box stays checked and equal
		// second limits of 40 are refused with WronglimitSecond.
		check(detail, R.id.checkBoxSecondaryProbeTherm, true);
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !((CheckBox) detail.findViewById(R.id.checkBoxSecondaryProbeTherm)).isChecked());
		setRow(therm, "sec_probe", "true", "sec_title", "Outside");
		check(detail, R.id.checkBoxSecondaryProbeTherm, true);
		click(detail, R.id.saveSettingsButton);
		assertEquals(detail.getString(R.string.WronglimitSecond), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.prog_lay).getVisibility());

		check(detail, R.id.checkBoxSecondaryProbeTherm, false);
		// Unchecking the probe sends probes[1] "0"; saving then passes, and the second probe's
		// progress of 40 is sent as 10 after the offset of 30.
		waitFor(() -> "0".equals(StandIn.devices.get("000780A00003").probes[1]));
		click(detail, R.id.saveSettingsButton);
		waitFor(() -> "20".equals(StandIn.devices.get("000780A00003").limits[0]));
		assertArrayEquals(new String[] { "20", "10", "10", "10" }, StandIn.devices.get("000780A00003").limits);
	}

	@Test
	public void leakDetectorNamesItsSecondProbeThenSendsUpdate() throws Exception {
		long leak = join("Kitchen", "000780A00001");
		DetailActivity detail = settings(leak, 1);
		// Checking the second probe opens the name dialog. OK with an empty name leaves it open,
		// and OK after entering Sink stores the title, sets sec_probe true with state WATER, and
		// sends probe "1" with the name Sink.
		check(detail, R.id.checkBoxSecondaryProbeWld, true);
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		AlertDialog name = latestDialog();
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(name.isShowing());
		((EditText) name.findViewById(R.id.editTextName)).setText("Sink");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Sink".equals(row("000780A00001", "sec_title")[0]));
		assertEquals("true WATER", String.join(" ", row("000780A00001", "sec_probe", "sec_state")));
		assertEquals("1 Sink", StandIn.devices.get("000780A00001").probes[1] + " " + StandIn.devices.get("000780A00001").names[1]);

		// The same screen sees the name now and sends the change.
		settle();
		// Unchecking then sends probes[1] "0" and stores sec_probe "false".
		check(detail, R.id.checkBoxSecondaryProbeWld, false);
		waitFor(() -> "0".equals(StandIn.devices.get("000780A00001").probes[1]));
		assertEquals("false", row("000780A00001", "sec_probe")[0]);
	}

	@Test
	public void failedProbeUpdateRestoresTheStoredFlagAndTheBox() throws Exception {
		long leak = join("Kitchen", "000780A00001");
		setRow(leak, "sec_probe", "true", "sec_title", "Sink");
		DetailActivity detail = settings(leak, 1);
		CheckBox box = (CheckBox) detail.findViewById(R.id.checkBoxSecondaryProbeWld);
		waitFor(box::isChecked);
		// Showing the stored flag sends nothing.
		settle();
		assertEquals("0", StandIn.devices.get("000780A00001").probes[1]);
		// cloud.url points at a local socket that accepts the call and never answers; it is
		// restored in finally so later tests use the original URL.
		String cloud = System.getProperty("cloud.url");
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
			System.setProperty("cloud.url", "https://localhost:" + silent.getLocalPort() + "/application/application.php");
			// While the call is open the row already holds "false". Closing the socket fails the
			// request, which shows the connection error, puts "true" back in the row and re-checks
			// the box.
			box.setChecked(false);
			java.net.Socket call = silent.accept();
			settle();
			assertEquals("false", row("000780A00001", "sec_probe")[0]);
			call.close();
			waitFor(() -> messageShown("Connection to server is not available. \nCheck your internet connection"));
			assertEquals("true", row("000780A00001", "sec_probe")[0]);
			assertTrue(box.isChecked());
		} finally {
			System.setProperty("cloud.url", cloud);
		}
	}

	@Test
	public void inputBoxNamesAndSwitchesInputsTwoToFour() throws Exception {
		long inputs = join("Gate", "000780A00002");
		// Input 3 already has a title, so checking its box sends at once with no dialog; input N
		// maps to probes index N-1, so indices 1 to 3 read 0 1 0.
		android.content.ContentValues third = new android.content.ContentValues();
		third.put("third_title", "Door");
		detailResolver().update(MyContentProvider.CONTENT_URI_INPUTS_SETTINGS, third, "sensor_id=" + inputs, null);
		DetailActivity detail = settings(inputs, 1);
		check(detail, R.id.checkBoxProbeInputs3, true);
		waitFor(() -> "1".equals(StandIn.devices.get("000780A00002").probes[2]));
		assertEquals("0 1 0", String.join(" ", java.util.Arrays.copyOfRange(StandIn.devices.get("000780A00002").probes, 1, 4)));

		// Input 4 has no title, so the name dialog opens first; Garage is stored as four_title
		// with four_probe true and state OFF, and sent as names[3] with probes[3] "1".
		check(detail, R.id.checkBoxProbeInputs4, true);
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		((EditText) latestDialog().findViewById(R.id.editTextName)).setText("Garage");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Garage".equals(row("000780A00002", "four_title")[0]));
		assertEquals("true OFF", String.join(" ", row("000780A00002", "four_probe", "four_state")));
		assertEquals("0 1 1", String.join(" ", java.util.Arrays.copyOfRange(StandIn.devices.get("000780A00002").probes, 1, 4)));
		assertEquals("Garage", StandIn.devices.get("000780A00002").names[3]);
	}

	private static android.content.ContentResolver detailResolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void relaySettingsLoadRefusePulseWhileOnAndSave() throws Exception {
		long relay = join("Pump", "000780A00004");
		setRow(relay, "sec_probe", "true", "sec_title", "Fan", "sec_state", "ON");
		// Modes "1","0" and keepStatus "1" load as the first relay's pulse switch and the
		// keep-status box checked, and are stored as pulse_mode_first and keep_status "1".
		StandIn.devices.get("000780A00004").modes = new String[] { "1", "0" };
		StandIn.devices.get("000780A00004").keepStatus = "1";
		DetailActivity detail = settings(relay, 2);
		assertTrue(((CompoundButton) detail.findViewById(R.id.switchModeFirstRelayButton)).isChecked());
		assertTrue(((CompoundButton) detail.findViewById(R.id.checkBoxKeepStat)).isChecked());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.secondRelayPulseSwitchLayout).getVisibility());
		android.database.Cursor c = detailResolver().query(MyContentProvider.CONTENT_URI_RELAY_SETTINGS,
				new String[] { "pulse_mode_first", "keep_status" }, "serial=?", new String[] { "000780A00004" }, null);
		c.moveToFirst();
		assertEquals("1 1", c.getString(0) + " " + c.getString(1));
		c.close();

		// The second relay is ON, so switching it to pulse mode is refused with FirstHaveToOff and
		// the switch goes back off.
		check(detail, R.id.switchModeSecondRelayButton, true);
		assertEquals(detail.getString(R.string.FirstHaveToOff), ShadowToast.getTextOfLatestToast());
		assertFalse(((CompoundButton) detail.findViewById(R.id.switchModeSecondRelayButton)).isChecked());

		check(detail, R.id.checkBoxREconnectNot, true);
		// Saving shows the progress layout until the answer, then sends modes 1 0, keepStatus 1
		// and reconnect 1.
		click(detail, R.id.saveSettingsButton);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.prog_lay).getVisibility());
		waitFor(() -> detail.findViewById(R.id.prog_lay).getVisibility() == View.INVISIBLE);
		assertEquals("1 0 1 1", String.join(" ", StandIn.devices.get("000780A00004").modes) + " "
				+ StandIn.devices.get("000780A00004").keepStatus + " " + StandIn.devices.get("000780A00004").reconnect);
		// The second relay switched off stays off when the relay values are read again.
		check(detail, R.id.checkBoxSecondaryProbeRelay, false);
		waitFor(() -> "0".equals(StandIn.devices.get("000780A00004").probes[1]));
		// A getReleValues request from a new Https on the same screen reloads the relay values,
		// and settle lets its answer reach the controls.
		new Https(detail).HttpsSend("getReleValues", "000780A00004", null, null, "udid");
		settle();
		assertFalse(((CompoundButton) detail.findViewById(R.id.checkBoxSecondaryProbeRelay)).isChecked());
		assertEquals("0", StandIn.devices.get("000780A00004").probes[1]);

		// A refused request leaves the stored flags, which the screen shows again.
		StandIn.devices.remove("000780A00004");
		// With the device gone from StandIn and the row's probe cleared, the reload fails, and the
		// controls keep the flags stored earlier, first-relay pulse and reconnect.
		setRow(relay, "sec_probe", "false", "sec_title", null);
		DetailActivity again = settings(relay, 2);
		assertTrue(messageShown("Connection to server is not available. \nCheck your internet connection"));
		assertTrue(((CompoundButton) again.findViewById(R.id.switchModeFirstRelayButton)).isChecked());
		assertTrue(((CompoundButton) again.findViewById(R.id.checkBoxREconnectNot)).isChecked());
		// Checking the untitled second relay opens the name dialog. Cancelling it unchecks the
		// box, hides the pulse layout and leaves sec_probe "false".
		check(again, R.id.checkBoxSecondaryProbeRelay, true);
		waitFor(() -> latestDialog().findViewById(R.id.editTextName) != null);
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !((CompoundButton) again.findViewById(R.id.checkBoxSecondaryProbeRelay)).isChecked());
		assertEquals(View.GONE, again.findViewById(R.id.secondRelayPulseSwitchLayout).getVisibility());
		assertEquals("false", row("000780A00004", "sec_probe")[0]);
	}
}
