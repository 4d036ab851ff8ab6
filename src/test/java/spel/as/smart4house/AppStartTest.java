/*
 * Robolectric checks of how the app starts. The splash must hand over to an empty device list.
 * Screens that pause, stop and come back must keep exactly one unlock receiver, and none once
 * destroyed. The About menu item must open its dialog. The database helper must build every table
 * from scratch and must upgrade a hand-made version 6 schema. startFromSplash follows the same
 * launch path a user takes.
 */
package spel.as.smart4house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppStartTest extends TestSupport {

	@Test
	public void splashOpensTheDeviceListWithItsEmptyHint() throws Exception {
		MainActivity main = startFromSplash();
		// With no rows in the database, the list's empty hint is shown and the list has zero
		// items.
		assertTrue(main.findViewById(R.id.empty).isShown());
		assertEquals(0, FragmentSensorList.listView.getCount());
	}

	@Test
	public void screensLeftAndShownAgainHoldOneUnlockReceiverUntilDestroyed() throws Exception {
		// The splash is left and shown again before its timer ends.
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		// The splash is stopped and restarted before its timer ends, and the wait below still
		// expects it to finish.
		splash.pause().stop().restart().start().resume().pause().stop();
		waitFor(() -> splash.get().isFinishing());
		splash.destroy();
		// A dialog over the list pauses it without stopping it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.pause().resume();
		// A pause and resume must not register a second ScreenReceiver.
		assertEquals(1, unlockReceivers());
		main.pause().stop().destroy();
		Robolectric.buildActivity(ConfCompleteActivity.class).setup().pause().stop().destroy();
		// After both screens are destroyed, no ScreenReceiver is left registered.
		assertEquals(0, unlockReceivers());
	}

	/**
	 * Counts the application's registered receivers that are ScreenReceiver instances.
	 */
	private static long unlockReceivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.getBroadcastReceiver() instanceof ScreenReceiver).count();
	}

	@Test
	public void menuAboutShowsTheAboutDialog() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.About));
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertTrue(about.findViewById(R.id.abLay) != null);
	}

	@Test
	public void freshDatabaseHasAllTablesAndVersionSixIsUpgraded() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase fresh = new MyDatabaseHelper(context).getReadableDatabase();
		for (String table : new String[] { "SensorsMain", "InputsSettings", "TempSettings", "RelaySettings", "Email" })
			assertTrue(table, columns(fresh, table).contains("_id") || columns(fresh, table).contains("_id_s"));
		fresh.close();
		// The fresh file is deleted, so the next open of TheHouse.db starts from the old schema
		// built below.
		context.deleteDatabase("TheHouse.db");

		SQLiteDatabase old = context.openOrCreateDatabase("TheHouse.db", 0, null);
		old.execSQL("create table SensorsMain(_id integer primary key autoincrement, type text, title text, serial text,"
				+ " state text, value text, battery text, sec_probe text, sec_title text, sec_state text, sec_value text)");
		old.execSQL("create table TempSettings(_id_s integer primary key autoincrement, sensor_id integer unique,"
				+ " hilim_enable text, lowlim_enable text, hi_limit text, low_limit text)");
		old.execSQL("insert into SensorsMain(type, title, serial) values ('3', 'Hall', '000780A00003')");
		old.execSQL("insert into TempSettings(sensor_id) values (1)");
		// With the version set to 6, the next MyDatabaseHelper open runs its upgrade on this file.
		old.setVersion(6);
		old.close();

		SQLiteDatabase db = new MyDatabaseHelper(context).getReadableDatabase();
		assertTrue(columns(db, "SensorsMain").contains("email_not"));
		assertTrue(columns(db, "TempSettings").containsAll(List.of("hilim_sec_enable", "lowlim_sec_enable",
				"hi_limit_sec", "low_limit_sec", "graph_points", "graph_values", "fc_switch", "freq")));
		assertTrue(columns(db, "RelaySettings").contains("keep_status"));
		// Each table holds one row, so this cross join yields exactly one row.
		Cursor c = db.rawQuery("select title, email_not, freq, hi_limit_sec from SensorsMain, TempSettings", null);
		c.moveToFirst();
		// The row that existed before the upgrade must read email_not 1, freq 0 and hi_limit_sec
		// 30, so the added columns fill old rows with those values.
		assertEquals("Hall 1 0 30", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
		c.close();
	}

	/** The launcher activity, Splash, hands over to MainActivity as the user sees it. */
	static MainActivity startFromSplash() throws InterruptedException {
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		waitFor(() -> splash.get().isFinishing());
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private static List<String> columns(SQLiteDatabase db, String table) {
		List<String> names = new ArrayList<String>();
		// table_info gives one row per column, with the column name at index 1.
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		while (c.moveToNext())
			names.add(c.getString(1));
		c.close();
		return names;
	}
}
