package spel.as.smart4house;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** Starts the stand-ins once, resets their table before each test, and waits for the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

	@Before
	public void standIn() throws Exception {
		StandIn.start();
		StandIn.load();
		FragmentSensorList.selectedPosition = -10;
		FragmentDetail.mCurrentTab = 0;
		FragmentSettingsWld.secondProbeChangedByUser = true;
		FragmentSettingsInputs.probesChangedByUser = true;
		MainActivity.notificationFlag = false;
		Https.change = false;
	}

	/**
	 * Lets the app's requests and loads of this test finish here, so none lands in the next test
	 * (a late query would bind the next test's provider to this test's database).
	 */
	@After
	public void drainTasks() throws Exception {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		java.util.concurrent.ThreadPoolExecutor loads = org.robolectric.util.ReflectionHelpers.getStaticField(
				Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
		for (int quiet = 0; quiet < 3;) {
			requestsDone();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && loads.getActiveCount() == 0
					&& loads.getQueue().isEmpty();
			quiet = idle ? quiet + 1 : 0;
		}
	}

	/** Waits until the app's requests sent so far have run their background part, one after another. */
	static void requestsDone() throws InterruptedException {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Runs the main looper until the condition holds, as the app's background tasks finish. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 800; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** Lets the screens' loaders and requests settle for a moment. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			waitFor(() -> true);
			Thread.sleep(30);
		}
	}

	/** Adds a device of the stand-in's table the way the Add dialog does, and returns its row id. */
	static long join(String name, String serial) throws InterruptedException {
		new Https(RuntimeEnvironment.getApplication()).HttpsSend("join", "udid", serial, name, null, "old", "noEmail",
				null, null);
		// The request's task ends after its settings rows are written too.
		requestsDone();
		waitFor(() -> rowId(serial) > 0);
		return rowId(serial);
	}

	static long rowId(String serial) {
		String[] row = row(serial, "_id");
		return row == null ? -1 : Long.parseLong(row[0]);
	}

	/** The given columns of the device's row joined with its inputs settings, or null. */
	static String[] row(String serial, String... columns) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MyContentProvider.CONTENT_URI_INPUTS,
				columns, "serial=?", new String[] { serial }, null);
		String[] values = null;
		if (c.moveToFirst()) {
			values = new String[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = c.getString(i);
		}
		c.close();
		return values;
	}

	static void setRow(long id, String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put(pairs[i], pairs[i + 1]);
		RuntimeEnvironment.getApplication().getContentResolver().update(MyContentProvider.CONTENT_URI_WLDS, values,
				"_id=" + id, null);
	}

	static MainActivity mainActivity() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> true);
		return main;
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static boolean messageShown(String message) {
		AlertDialog dialog = latestDialog();
		return dialog != null && dialog.isShowing()
				&& message.equals(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	/** The list row at the position, laid out as the list shows it. */
	static View listRow(int position) {
		shadowOf(FragmentSensorList.listView).populateItems();
		return FragmentSensorList.listView.getChildAt(position);
	}

	/** A long-press menu item for the list row with the given id. */
	static MenuItem contextItem(int itemId, long rowId) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
			}
		};
	}

	static FragmentSensorList sensorList(MainActivity main) {
		return (FragmentSensorList) main.getSupportFragmentManager().findFragmentById(R.id.list);
	}
}
