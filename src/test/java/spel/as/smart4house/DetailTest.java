/*
 * Robolectric checks of the device detail screen. openDetailScreen reaches it the way a user does:
 * it finds the device's row in the list, clicks it, and builds DetailActivity from the intent the
 * list started. tabFragment switches tabs and looks up the fragment under the current tab tag. The
 * tests cover the tab set for each device type, history rows (local time, probe number,
 * Fahrenheit, battery header), reopening History while a reply is mid-read, and the graph's series
 * and axis padding. Several of the views and fields checked are statics on the fragments, on Https
 * and on MainActivity.
 */
package spel.as.smart4house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DetailTest extends TestSupport {

	/** Taps the list row of the device as a user does and opens the screen the app starts. */
	static DetailActivity openDetail(long id) throws InterruptedException {
		// Returns only the activity; openDetailScreen also hands back the controller for lifecycle
		// calls.
		return openDetailScreen(id).get();
	}

	static org.robolectric.android.controller.ActivityController<DetailActivity> openDetailScreen(long id)
			throws InterruptedException {
		MainActivity main = mainActivity();
		// The list's loader reads the rows in the background, so the row is waited for.
		int[] position = { -1 };
		// position stays -1 until the loader has produced a row whose item id equals the device
		// id.
		waitFor(() -> {
			for (int p = 0; p < FragmentSensorList.listView.getCount(); p++)
				if (FragmentSensorList.listView.getItemIdAtPosition(p) == id)
					position[0] = p;
			return position[0] >= 0;
		});
		FragmentSensorList.listView.performItemClick(listRow(position[0]), position[0], id);
		// The detail screen is built from the exact intent the list click started.
		Intent intent = shadowOf(main).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<DetailActivity> detail = Robolectric
				.buildActivity(DetailActivity.class, intent).setup();
		// A wait on a condition that is true at once, used as a pause for work posted during
		// setup.
		waitFor(() -> true);
		return detail;
	}

	static TabHost tabs(DetailActivity detail) {
		return (TabHost) detail.findViewById(android.R.id.tabhost);
	}

	/**
	 * Returns null when the chosen tab has no fragment. The lookup goes through the child fragment
	 * manager of the fragment in R.id.detail, by the current tab's tag.
	 */
	static Fragment tabFragment(DetailActivity detail, int tab) throws InterruptedException {
		tabs(detail).setCurrentTab(tab);
		waitFor(() -> true);
		return detail.getSupportFragmentManager().findFragmentById(R.id.detail).getChildFragmentManager()
				.findFragmentByTag(tabs(detail).getCurrentTabTag());
	}

	@Test
	public void eachTypeGetsItsTabsAndUnconfiguredOpensWifiSetUp() throws Exception {
		// Each entry pairs a serial with the space-separated tag:class list expected for tabs 0 to
		// 2. A device with two tabs gets null for tab 2, which the loop skips.
		String[][] expected = {
				{ "000780A00001", "HistoryWld:FragmentHistoryWld SettingsWld:FragmentSettingsWld" },
				{ "000780A00002", "HistoryInputs:FragmentHistoryWld SettingsInputs:FragmentSettingsInputs" },
				{ "000780A00003",
						"HistoryTherm:FragmentHistoryWld GraphTherm:FragmentGraphTHerm SettingsTherm:FragmentSettingsTherm" },
				{ "000780A00004",
						"ControlRelay:FragmentControlRelay HistoryRelay:FragmentHistoryRelay SettingsRelay:FragmentSettingsRelay" } };
		for (String[] type : expected) {
			DetailActivity detail = openDetail(join("Device", type[0]));
			StringBuilder shown = new StringBuilder();
			for (int tab = 0; tab < 3; tab++) {
				Fragment fragment = tabFragment(detail, tab);
				if (fragment != null)
					shown.append(tab == 0 ? "" : " ").append(tabs(detail).getCurrentTabTag()).append(':')
							.append(fragment.getClass().getSimpleName());
			}
			assertEquals(type[1], shown.toString());
		}
		// This is the fifth row joined in this test, so it sits at position 4. Clicking it must
		// start PutSSIDActivity instead of the detail screen.
		long unconfigured = join("New", "000780A00005");
		MainActivity main = mainActivity();
		FragmentSensorList.listView.performItemClick(listRow(4), 4, unconfigured);
		assertEquals(PutSSIDActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void historyShowsRowsInLocalTimeWithProbeNumbersAndBattery() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone makes the formatted history time predictable. The default zone is restored
		// in finally so other tests keep theirs.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
		try {
			long therm = join("Hall", "000780A00003");
			// The second probe is switched on so history rows show a probe number such as "1: ".
			setRow(therm, "sec_probe", "true", "sec_title", "Outside");
			RuntimeEnvironment.getApplication().getSharedPreferences("spel.as.smart4house", Context.MODE_PRIVATE).edit()
					.putBoolean("switchCelsFar", true).commit();
			DetailActivity detail = openDetail(therm);
			ListView list = (ListView) detail.findViewById(R.id.HistoryList);
			// The adapter is filled in the background, so the test waits until it holds three
			// rows.
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
			// Makes the ListView create its child views, so getChildAt returns rows.
			shadowOf(list).populateItems();
			View first = list.getChildAt(0);
			assertEquals("TEMP OK", ((TextView) first.findViewById(R.id.sensorStateHist)).getText());
			assertTrue(((TextView) first.findViewById(R.id.stateTimeHist)).getText().toString().contains("1:00:00"));
			assertEquals("1: ", ((TextView) first.findViewById(R.id.sensorNumberHist)).getText());
			assertEquals(View.VISIBLE, first.findViewById(R.id.sensorNumberHist).getVisibility());
			assertEquals("70.7 \u00b0F", ((TextView) first.findViewById(R.id.sensorValueHist)).getText());
			assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.sensorValueHist).getVisibility());
			assertEquals("55%", ((TextView) detail.findViewById(R.id.StatusProcenta)).getText());
			// A header reading 55% must use battery60. This fits the bands tested later, where 45
			// also maps to battery60.
			assertEquals(R.drawable.battery60,
					shadowOf(((ImageView) detail.findViewById(R.id.batImg)).getDrawable()).getCreatedFromResId());
			assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutDetailWld).getVisibility());

			// A second open of the same device must load its three history rows again.
			DetailActivity again = openDetail(therm);
			ListView list2 = (ListView) again.findViewById(R.id.HistoryList);
			waitFor(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 3);

			// A row of a state without an icon, reused for a row with one, shows the icon again.
			Https.histList.add(new HistoryPost("RECONNECTED", "", "1", "0"));
			Https.histList.add(new HistoryPost("LOW BATTERIES", "", "1", "0"));
			View unknown = Https.ad.getView(3, null, list2);
			assertEquals(View.GONE, unknown.findViewById(R.id.stateImg).getVisibility());
			// The icon-less view is passed back as convertView, so getView must set the icon
			// visible again and not keep the GONE.
			View reused = Https.ad.getView(4, unknown, list2);
			assertEquals(View.VISIBLE, reused.findViewById(R.id.stateImg).getVisibility());
			assertEquals(View.VISIBLE, reused.findViewById(R.id.sensorStateHist).getVisibility());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void historyOpenedAgainWhileItsFirstReplyIsReadShowsIt() throws Exception {
		long therm = join("Hall", "000780A00003");
		// Cleared so that no adapter from an earlier test is on hand.
		Https.ad = null;
		java.util.concurrent.CountDownLatch reading = new java.util.concurrent.CountDownLatch(1);
		java.util.concurrent.CountDownLatch read = new java.util.concurrent.CountDownLatch(1);
		TimeZone zone = TimeZone.getDefault();
		// The reply's reading waits at its first date until Graph and History have been tapped.
		TimeZone.setDefault(new java.util.SimpleTimeZone(0, "UTC") {
			@Override
			public int getOffset(long date) {
				if (reading.getCount() > 0 && java.util.Arrays.stream(Thread.currentThread().getStackTrace())
						.anyMatch(frame -> frame.getClassName().startsWith(Https.class.getName()))) {
					reading.countDown();
					try {
						read.await(10, java.util.concurrent.TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				return super.getOffset(date);
			}
		});
		try {
			DetailActivity detail = openDetail(therm);
			// Proves the reply's parsing reached the blocking point before the tabs are changed.
			assertTrue(reading.await(10, java.util.concurrent.TimeUnit.SECONDS));
			// Graph and then History are selected while the reply is held, so History is shown
			// afresh before that reply finishes.
			tabFragment(detail, 1);
			tabFragment(detail, 0);
			settle();
			// Once released, the held reply must still end up in the History list that is now
			// shown.
			read.countDown();
			ListView list = (ListView) detail.findViewById(R.id.HistoryList);
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		} finally {
			// Counting down again is harmless on a latch already at zero. It makes sure a failed
			// assertion never leaves the background read blocked.
			read.countDown();
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void graphUsesTheChosenValuesCountBothProbesAndFahrenheit() throws Exception {
		long therm = join("Hall", "000780A00003");
		setRow(therm, "sec_probe", "true", "sec_title", "Outside");
		android.content.ContentValues unit = new android.content.ContentValues();
		unit.put("fc_switch", "true");
		// fc_switch in the thermometer settings turns on Fahrenheit for the graph.
		RuntimeEnvironment.getApplication().getContentResolver().update(MyContentProvider.CONTENT_URI_THERM_SETTINGS,
				unit, "sensor_id=" + therm, null);
		DetailActivity detail = openDetail(therm);
		tabFragment(detail, 2);
		NumberPicker values = (NumberPicker) detail.findViewById(R.id.numberPicker2);
		values.setValue(1);
		// NumberPicker.setValue does not notify the listener, so the change is delivered by hand,
		// as a user's scroll would deliver it.
		shadowOf(values).getOnValueChangeListener().onValueChange(values, 0, 1);

		tabFragment(detail, 1);
		waitFor(() -> FragmentGraphTHerm.probe1Series.getItemCount() > 0);
		// With the chosen values count, the first probe gets three points and the second gets two.
		assertEquals(3, FragmentGraphTHerm.probe1Series.getItemCount());
		assertEquals(67.1, FragmentGraphTHerm.probe1Series.getY(0), 1e-9);
		assertEquals(2, FragmentGraphTHerm.probe2Series.getItemCount());
		assertEquals(2, FragmentGraphTHerm.dataset.getSeriesCount());
		assertEquals(89.6, FragmentGraphTHerm.probe2Series.getY(1), 1e-9);
		// The y minimum is the lowest value minus half the span: 67.1 − (89.6 − 67.1) / 2 = 67.1 −
		// 11.25 = 55.85.
		assertEquals(67.1 - (89.6 - 67.1) / 2, FragmentGraphTHerm.multiRenderer.getYAxisMin(), 1e-9);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.progressBarTherm).getVisibility());
		// One chart view is placed in the container.
		assertEquals(1, ((android.view.ViewGroup) detail.findViewById(R.id.chart_container)).getChildCount());
	}

	@Test
	public void updateGraphPadsTheAxesFromValuesAndTimes() throws Exception {
		long therm = join("Hall", "000780A00003");
		DetailActivity detail = openDetail(therm);
		tabFragment(detail, 1);
		waitFor(() -> FragmentGraphTHerm.probe1Series.getItemCount() > 0);
		// A fixed epoch time in milliseconds, so only the differences between the times matter.
		long t = 1_700_000_000_000L;
		// 45 minutes from 18 to 24 degrees: x padded by 45 / 15, y by half the span
		FragmentGraphTHerm.updateGraph(new double[] { 24, 18 }, new String[] { "a", "b" }, new long[] { t, t + 2_700_000 },
				null, null, null);
		// x runs from 0 to 45 minutes, padded by 45 / 15 = 3, giving −3 to 48. y runs from 18 to
		// 24, span 6, padded by 3, giving 15 to 27.
		assertAxes(-3, 48, 15, 27);
		// under a minute and a flat line: 30 minutes, padded by 2, and 5 degrees each side
		FragmentGraphTHerm.updateGraph(new double[] { 20, 20 }, new String[] { "a", "b" }, new long[] { t, t + 1000 },
				null, null, null);
		// One second between points still gives a 0 to 30 minute axis, padded by 2: −2 to 32. The
		// flat 20 gets 15 to 25.
		assertAxes(-2, 32, 15, 25);
		// the second probe widens the values; the times come from the first
		FragmentGraphTHerm.probe = "true";
		FragmentGraphTHerm.updateGraph(new double[] { 20 }, new String[] { "a" }, new long[] { t }, new double[] { 10, 30 },
				new String[] { "a", "b" }, new long[] { t, t + 60_000 });
		// The values 10, 20 and 30 span 20, padded by 10, giving 0 to 40. The first probe's single
		// time gives the same −2 to 32 axis as the under-a-minute case.
		assertAxes(-2, 32, 0, 40);
		assertEquals(2, FragmentGraphTHerm.dataset.getSeriesCount());
	}

	private static void assertAxes(double xMin, double xMax, double yMin, double yMax) {
		assertEquals(xMin, FragmentGraphTHerm.multiRenderer.getXAxisMin(), 1e-9);
		assertEquals(xMax, FragmentGraphTHerm.multiRenderer.getXAxisMax(), 1e-9);
		assertEquals(yMin, FragmentGraphTHerm.multiRenderer.getYAxisMin(), 1e-9);
		assertEquals(yMax, FragmentGraphTHerm.multiRenderer.getYAxisMax(), 1e-9);
	}

	@Test
	public void historyRowsGetTheirStateIconsAndTheHeaderItsBatteryBand() {
		Context context = RuntimeEnvironment.getApplication();
		// These static views and fields are set by hand, so the adapter can write into them
		// without any fragment on screen.
		FragmentHistoryWld.bat = new ImageView(context);
		FragmentHistoryWld.batPercents = new TextView(context);
		FragmentHistoryWld.detLay = new RelativeLayout(context);
		FragmentHistoryWld.progBarHistory = new ProgressBar(context);
		FragmentHistoryWld.probe = "false";
		FragmentHistoryWld.thirdInputFromDb = "false";
		FragmentHistoryWld.fourthInputFromDb = "false";
		FragmentHistoryRelay.probe = "false";
		FragmentHistoryRelay.detLay = new RelativeLayout(context);
		FragmentHistoryRelay.progBarHistory = new ProgressBar(context);
		// Each row holds the selected type, the state, the value and the expected icon. A relay ON
		// with value 1 shows pulse_m; with value 0 it shows on_rel_mini. Thermometer icons follow
		// the state text.
		Object[][] states = { { DeviceType.WaterLeakDetector, "WATER", "0", R.drawable.water_mini },
				{ DeviceType.WaterLeakDetector, "NO WATER", "0", R.drawable.ok_mini },
				{ DeviceType.WaterLeakDetector, "PROBE DISCONNECTED", "0", R.drawable.disconnected_mini },
				{ DeviceType.WaterLeakDetector, "LOW BATTERIES", "0", R.drawable.low_battery_mini },
				{ DeviceType.Thermometer, "CHECK DEVICE", "0", R.drawable.check_device_mini },
				{ DeviceType.DigitalInputs, "ON", "0", R.drawable.green_mini },
				{ DeviceType.DigitalInputs, "OFF", "0", R.drawable.red_mini },
				{ DeviceType.Relay, "ON", "1", R.drawable.pulse_m }, { DeviceType.Relay, "OFF", "0", R.drawable.off_rel_mini },
				{ DeviceType.Relay, "ON", "0", R.drawable.on_rel_mini },
				{ DeviceType.Thermometer, "TEMP LO", "10", R.drawable.low_button },
				{ DeviceType.Thermometer, "TEMP OK", "20", R.drawable.ok_button },
				{ DeviceType.Thermometer, "TEMP HI", "30", R.drawable.hi_button } };
		for (Object[] s : states) {
			// The adapter chooses icons by MainActivity.selectedType, so it is set before each
			// row.
			MainActivity.selectedType = (String) s[0];
			View row = adapterRow(context, (String) s[1], (String) s[2], "50");
			assertEquals(s[1] + " " + s[0], (int) s[3],
					shadowOf(((ImageView) row.findViewById(R.id.stateImg)).getDrawable()).getCreatedFromResId());
		}
		MainActivity.selectedType = DeviceType.WaterLeakDetector;
		View unknown = adapterRow(context, "SOMETHING", "0", "50");
		// A state that matches no icon hides the image.
		assertEquals(View.GONE, unknown.findViewById(R.id.stateImg).getVisibility());

		// Expected header bands: 90 → battery100, 80 → battery80, 45 → battery60, 30 → battery40,
		// 20 and 1 → battery20, and 0 → power_plug with the percent text hidden.
		Object[][] bands = { { "90", R.drawable.battery100 }, { "80", R.drawable.battery80 },
				{ "45", R.drawable.battery60 }, { "30", R.drawable.battery40 }, { "20", R.drawable.battery20 },
				{ "1", R.drawable.battery20 }, { "0", R.drawable.power_plug } };
		for (Object[] b : bands) {
			// Reset before each case, so a GONE seen afterwards was set by the adapter itself.
			FragmentHistoryWld.batPercents.setVisibility(View.VISIBLE);
			adapterRow(context, "NO WATER", "0", (String) b[0]);
			assertEquals("battery " + b[0], (int) b[1],
					shadowOf(FragmentHistoryWld.bat.getDrawable()).getCreatedFromResId());
			assertEquals(b[0].equals("0") ? View.GONE : View.VISIBLE, FragmentHistoryWld.batPercents.getVisibility());
		}
	}

	/**
	 * Builds a one-row adapter and renders row 0. Https.bat and newHistoryValues are set first
	 * because getView also updates the battery header from them.
	 */
	private static View adapterRow(Context context, String state, String value, String battery) {
		List<HistoryPost> posts = new ArrayList<HistoryPost>();
		posts.add(new HistoryPost(state, "time", "1", value));
		Https.bat = battery;
		HistoryListAdapter.newHistoryValues = true;
		return new HistoryListAdapter(context, posts).getView(0, null, new ListView(context));
	}
}
