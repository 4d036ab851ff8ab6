/*
 * Drives the device Wi-Fi set-up flow under Robolectric and checks what reaches StandIn's device
 * endpoint, which records the posted form in StandIn.lastWifi. Each test joins a device through
 * the inherited join, fakes the phone's Wi-Fi with wifi, then clicks through the Wi-Fi form, the
 * set-up-mode screen and the completion screen. On a phone each step is its own activity, built by
 * next from the intent the previous one started. On a wide screen the steps replace the fragment
 * in MainActivity's viewer pane instead. The network must be switched to "Smart4house" before
 * Complete is clicked, because with "Home net" still set the app shows a refusal and sends
 * nothing.
 */
package spel.as.smart4house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandIn;

public class WifiSetUpTest extends TestSupport {

	/** The phone is on the named Wi-Fi network. */
	static void wifi(String ssid) {
		Context context = RuntimeEnvironment.getApplication();
		// Registers a connected network info for TYPE_WIFI on the connectivity shadow, then gives
		// the Wi-Fi manager shadow a connection info carrying only the SSID, so both services
		// report the named network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * Takes the next intent the activity started and fails unless it targets the expected class.
	 * It then builds that activity from the same intent, so its extras arrive. Taking the intent
	 * removes it from the shadow's queue, so each start can be taken once, and a missing start
	 * fails with a null intent.
	 */
	static <T extends FragmentActivity> T next(FragmentActivity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** From the Wi-Fi form to the completion screen, on the phone. */
	static ConfCompleteActivity throughTheSteps() throws Exception {
		// StandIn answers 404 for a serial its table lacks, so join's waitFor would time out
		// unless the table loaded before each test holds this serial.
		long unconfigured = join("New", "000780A00005");
		wifi("Home net");
		MainActivity main = mainActivity();
		// Clicks the first row with the joined device's id; the test then takes the started intent
		// to build PutSSIDActivity.
		FragmentSensorList.listView.performItemClick(listRow(0), 0, unconfigured);
		// Turned while the form shows: the form is not stacked twice.
		org.robolectric.android.controller.ActivityController<PutSSIDActivity> form = Robolectric
				.buildActivity(PutSSIDActivity.class, shadowOf(main).getNextStartedActivity()).setup().recreate();
		PutSSIDActivity put = form.get();
		assertEquals(1, put.getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());
		assertEquals("Home net", ((EditText) put.findViewById(R.id.editSSID)).getText().toString());
		((EditText) put.findViewById(R.id.editPass)).setText(" secret ");
		// The password was typed with spaces around it, and the first test expects "secret" at the
		// device, so the spaces are dropped before sending.
		put.findViewById(R.id.buttonNext).performClick();
		S4HConnectionActivity setUpMode = next(put, S4HConnectionActivity.class);
		setUpMode.findViewById(R.id.buttonNext).performClick();
		// The completion screen is returned before Complete is clicked, so each test picks the
		// phone's network first.
		return next(setUpMode, ConfCompleteActivity.class);
	}

	@Test
	public void phoneSendsTheWifiNameAndPasswordToTheDevice() throws Exception {
		ConfCompleteActivity complete = throughTheSteps();
		// Only on the device's own network does Complete send; waitFor then runs the looper until
		// the device endpoint has recorded a form.
		wifi("Smart4house");
		complete.findViewById(R.id.buttonComplete).performClick();
		waitFor(() -> !StandIn.lastWifi.isEmpty());
		assertEquals("Home net", StandIn.lastWifi.get("ssid"));
		assertEquals("secret", StandIn.lastWifi.get("password"));
		assertEquals(MainActivity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void completeRefusesWhenNotOnTheDevicesNetwork() throws Exception {
		ConfCompleteActivity complete = throughTheSteps();
		complete.findViewById(R.id.buttonComplete).performClick();
		assertTrue(latestDialog().isShowing());
		assertEquals("You are not connect to Smart4house",
				((android.widget.TextView) latestDialog().findViewById(android.R.id.message)).getText());
		// settle gives any late request time to land, so an empty lastWifi means nothing was sent,
		// not just nothing yet.
		settle();
		assertTrue(StandIn.lastWifi.isEmpty());
		assertEquals(null, shadowOf(complete).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "sw600dp-w800dp-h1000dp")
	public void dualPaneRunsTheStepsInTheViewerAndPutsTheDetailBack() throws Exception {
		long leak = join("Kitchen", "000780A00001");
		wifi("Home net");
		MainActivity main = mainActivity();
		FragmentSensorList.listView.performItemClick(listRow(0), 0, leak);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.viewer) instanceof FragmentDetail);
		// Kept so that the last step can check that this same instance, not a new one, returns to
		// the viewer.
		android.support.v4.app.Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.viewer);

		// Feeds the Configure item straight to the list fragment, with the device's row id as the
		// menu info, in place of a real long-press.
		sensorList(main).onContextItemSelected(contextItem(R.id.mnu_configure, leak));
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.viewer) instanceof FragmentPustSSID);
		((EditText) main.findViewById(R.id.editPass)).setText("pass word");
		// In this layout the form's views sit inside MainActivity, so they are looked up there.
		main.findViewById(R.id.buttonNext).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.viewer) instanceof FragmentS4hConnection);
		main.findViewById(R.id.buttonNext).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.viewer) instanceof FragmentConfComplete);
		wifi("Smart4house");
		main.findViewById(R.id.buttonComplete).performClick();
		waitFor(() -> !StandIn.lastWifi.isEmpty());
		// One assert for both values: the SSID comes from the faked network, and the inner space
		// of the password is kept.
		assertEquals("Home net pass word", StandIn.lastWifi.get("ssid") + " " + StandIn.lastWifi.get("password"));
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.viewer) == detail);
	}
}
