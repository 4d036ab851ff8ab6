package spel.as.smart4house;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** Starts the stand-ins once, resets their table before each test, and waits for the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

	@Before
	public void standIn() throws Exception {
		StandIn.start();
		StandIn.load();
	}

	/** Runs the main looper until the condition holds, as the app's background tasks finish. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}
}
