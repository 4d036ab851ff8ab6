/*
 * Tests the two-relay detail screen and the switch messages it sends. controlScreen joins a relay
 * device, turns on its second relay titled Fan and set ON, gives StandIn the modes "0" and "1",
 * opens the detail screen and waits until the relay layout is visible. The screen tests then tap
 * the buttons and compare button drawables by resource id, row states and StandIn states,
 * including an answer that arrives while the screen is stopped and one that never comes. The last
 * test builds request messages directly, checks their bytes and runs them through an encrypt and
 * decrypt round trip.
 */
package spel.as.smart4house;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

import standin.StandIn;

public class RelayControlTest extends TestSupport {

	/**
	 * Returns the resource id the ImageView's current drawable was created from, so asserts
	 * compare against R.drawable constants.
	 */
	static int image(DetailActivity detail, int id) {
		return shadowOf(((ImageView) detail.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static DetailActivity control() throws InterruptedException {
		return controlScreen().get();
	}

	static org.robolectric.android.controller.ActivityController<DetailActivity> controlScreen() throws InterruptedException {
		long relay = join("Pump", "000780A00004");
		setRow(relay, "sec_probe", "true", "sec_title", "Fan", "sec_state", "ON");
		// With modes "0" and "1", the first relay's pulse image is gone and the second's is
		// visible.
		StandIn.devices.get("000780A00004").modes = new String[] { "0", "1" };
		org.robolectric.android.controller.ActivityController<DetailActivity> screen = DetailTest.openDetailScreen(relay);
		waitFor(() -> screen.get().findViewById(R.id.layoutDetailRelay).getVisibility() == View.VISIBLE);
		return screen;
	}

	@Test
	public void tapsSwitchTheRelaysOverTheRelayPort() throws Exception {
		DetailActivity detail = control();
		assertEquals("Pump", ((TextView) detail.findViewById(R.id.switchButLabelFirst)).getText());
		assertEquals("Fan", ((TextView) detail.findViewById(R.id.switchButLabelSecond)).getText());
		assertEquals(R.drawable.white_button_small, image(detail, R.id.switchButtonFirst));
		assertEquals(R.drawable.green_button_small, image(detail, R.id.switchButtonSecond));
		assertEquals(View.GONE, detail.findViewById(R.id.pulseImageFirst).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.pulseImageSecond).getVisibility());

		View first = detail.findViewById(R.id.switchButtonFirst);
		// A tap shows the blinking drawable until the answer comes; once the row's state is "ON"
		// the button is green and clickable again, and both StandIn states read ON.
		first.performClick();
		assertEquals(R.drawable.relay_button_blink, image(detail, R.id.switchButtonFirst));
		waitFor(() -> "ON".equals(row("000780A00004", "state")[0]));
		assertEquals(R.drawable.green_button_small, image(detail, R.id.switchButtonFirst));
		assertTrue(first.isClickable());
		assertEquals("ON ON", String.join(" ", StandIn.devices.get("000780A00004").states[0],
				StandIn.devices.get("000780A00004").states[1]));

		// Tapping the second relay, which is ON, turns it OFF in the row and in StandIn while the
		// first stays ON.
		detail.findViewById(R.id.switchButtonSecond).performClick();
		waitFor(() -> "OFF".equals(row("000780A00004", "sec_state")[0]));
		assertEquals(R.drawable.white_button_small, image(detail, R.id.switchButtonSecond));
		assertEquals("ON", row("000780A00004", "state")[0]);
		assertEquals("OFF", StandIn.devices.get("000780A00004").states[1]);
	}

	@Test
	public void aSwitchAnsweredWhileTheScreenIsAwayShowsWhenItComesBack() throws Exception {
		org.robolectric.android.controller.ActivityController<DetailActivity> screen = controlScreen();
		// The tap is made, then the screen is paused and stopped before the answer is stored;
		// after restart the first button must show green and be clickable.
		screen.get().findViewById(R.id.switchButtonFirst).performClick();
		screen.pause().stop();
		waitFor(() -> "ON".equals(row("000780A00004", "state")[0]));
		screen.restart().start().resume();
		assertEquals(R.drawable.green_button_small, image(screen.get(), R.id.switchButtonFirst));
		assertTrue(screen.get().findViewById(R.id.switchButtonFirst).isClickable());
	}

	@Test
	public void noAnswerFromTheRelayPortShowsTheErrorAndKeepsTheStates() throws Exception {
		DetailActivity detail = control();
		// With relaySilent set no answer comes: the connection error is shown, the button returns
		// to white and clickable, and the row keeps OFF and ON.
		StandIn.relaySilent = true;
		detail.findViewById(R.id.switchButtonFirst).performClick();
		waitFor(() -> messageShown("Connection to server is not available. \nCheck your internet connection"));
		assertEquals(R.drawable.white_button_small, image(detail, R.id.switchButtonFirst));
		assertTrue(detail.findViewById(R.id.switchButtonFirst).isClickable());
		assertEquals("OFF ON", String.join(" ", row("000780A00004", "state", "sec_state")));
	}

	@Test
	public void switchRequestTogglesTheChosenOutputAndSurvivesXtea() {
		// A six-byte device address, carried in bytes 1 to 6 of the message.
		byte[] address = { 0x00, 0x07, (byte) 0x80, (byte) 0xA0, 0x00, 0x04 };
		SwitchRequestMessage first = new SwitchRequestMessage();
		// With states 12 and 13 and SWITCHED_FIRST, byte 0 is 0xD1, byte 8 is 5, bytes 9 and 11
		// are both 13 and byte 14 is 1. With SWITCHED_SECOND and states 0 and 13, the bytes read
		// 0, 12 and 2. The chosen output's state turns 12 into 13 or 13 into 12, and byte 14 names
		// that output.
		first.setData(address, (byte) 12, (byte) 13, SwitchRequestMessage.SWITCHED_FIRST);
		// clone keeps the plain bytes, since after encrypt getMessage returns different bytes.
		byte[] plain = first.getMessage().clone();
		assertEquals((byte) 0xD1, plain[0]);
		assertArrayEquals(address, Arrays.copyOfRange(plain, 1, 7));
		assertEquals(5, plain[8]);
		assertEquals("13 13 1", plain[9] + " " + plain[11] + " " + plain[14]);

		SwitchRequestMessage second = new SwitchRequestMessage();
		second.setData(address, (byte) 0, (byte) 13, SwitchRequestMessage.SWITCHED_SECOND);
		assertEquals("0 12 2", second.getMessage()[9] + " " + second.getMessage()[11] + " " + second.getMessage()[14]);

		first.encrypt();
		assertTrue(!Arrays.equals(plain, first.getMessage()));
		SwitchResponseMessage response = new SwitchResponseMessage();
		// The 16 encrypted bytes are copied into a response and decrypted; getting the plain bytes
		// back shows the two messages share the cipher, and the response reads type 5 and states
		// 13 and 13.
		System.arraycopy(first.getMessage(), 0, response.getMessage(), 0, 16);
		response.decrypt();
		assertArrayEquals(plain, response.getMessage());
		assertEquals("5 13 13", response.getMessageType() + " " + response.getState1() + " " + response.getState2());
	}
}
