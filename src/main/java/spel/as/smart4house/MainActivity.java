/*
 * Main screen that shows the sensor list and, when the layout has a viewer pane, shows the
 * selected sensor's detail beside it; otherwise it opens a separate activity. On create it checks
 * for a GCM registration id stored for the current app version. If none is found, it registers in
 * the background and saves the id in SharedPreferences. On each resume it registers a
 * screen-unlock receiver, reads every sensor serial from SensorsMain and, unless the phone is on
 * an SSID matching SMART4HOUSE, sends them with the installation id through Https. Fields such as
 * selectedType, df, lastVieweddetail and notificationFlag are static, so they outlive this
 * instance and are reachable across the package.
 */
package spel.as.smart4house;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class MainActivity extends ActionBarActivity implements
		FragmentSensorList.OnSensorSelectedListener {

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Set true in onResume and false in onPause, so it tells whether this activity is in the
	 * foreground.
	 */
	public static boolean notificationFlag = false;
	FrameLayout detail;
	/**
	 * Fragment in the viewer pane, recorded when the placeholder or the SSID fragment is added;
	 * replacing it with a FragmentDetail leaves it unchanged.
	 */
	static Fragment lastVieweddetail;
	static FragmentDetail df;
	/**
	 * Type column value of the sensor chosen last, also passed to DetailActivity as an extra.
	 */
	static String selectedType;
	static TelephonyManager telephonyManager;
	ActionBar actionbar;
	private BroadcastReceiver mReceiver;
	GoogleCloudMessaging gcm;
	/**
	 * Empty when nothing valid is stored or the app version changed; registerInBackground fills
	 * it.
	 */
	static String regId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_m);
		gcm = GoogleCloudMessaging.getInstance(this);
		// Runs on every onCreate, before the layout check, so it also runs when the activity is
		// recreated from saved state.
		RegisterGCM();
		actionbar = getSupportActionBar();

		// Fragments are added only when the inflated layout contains LinearLayout2.
		if (findViewById(R.id.LinearLayout2) != null)

		{

			// On recreation the fragment manager restores the earlier fragments, so adding them
			// again would stack duplicates; detail stays unset here until onResume looks it up.
			if (savedInstanceState != null) {

				return;
			}

			FragmentSensorList firstFragment = new FragmentSensorList();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.list, firstFragment).commit();

			// A null viewer means single-pane mode, which is the case onSensorSelected checks.
			detail = (FrameLayout) findViewById(R.id.viewer);
			if (detail != null) {
				FragmentNoSelection noDet = new FragmentNoSelection();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.viewer, noDet).commit();
				lastVieweddetail = getSupportFragmentManager().findFragmentById(
						R.id.viewer);

			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Looked up again on every resume, so detail matches the current layout even after the
		// early return in onCreate.
		detail = (FrameLayout) findViewById(R.id.viewer);
		{

			// Registered on every resume and unregistered in onPause.
			IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
			mReceiver = new ScreenReceiver();
			registerReceiver(mReceiver, filter);
			final MyDatabaseHelper dbHelper = new MyDatabaseHelper(this);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.query("SensorsMain", new String[] { "serial",
					"state" }, null, null, null, null, null);
			// With no sensor rows, nothing is sent.
			if (cursor.moveToFirst()) {
				String allSerials = null;
				// Builds a space-separated list of serials, e.g. rows A1 and B2 give "A1 B2";
				// starting from null avoids a leading space.
				do {
					if (allSerials != null)
						allSerials = allSerials
								+ " "
								+ cursor.getString(cursor
										.getColumnIndex("serial"));
					else
						allSerials = cursor.getString(cursor
								.getColumnIndex("serial"));
				} while (cursor.moveToNext());

				WifiManager wifiManager = (WifiManager) this
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				// getSSID can return the name wrapped in double quotes, so the check below accepts
				// both the bare and the quoted form, ignoring case.
				String ssid = wifiInfo.getSSID();
				if (ssid != null) {

					// Serials are sent only when the phone is off the SMART4HOUSE network; e.g. an
					// SSID of "smart4house" in quotes upper-cases to a match and skips the
					// request.
					if (!((ssid.toUpperCase()).equals("SMART4HOUSE") || (ssid
							.toUpperCase()).equals("\"SMART4HOUSE\""))) {

						Https conGetStat = new Https(MainActivity.this);

						// Passes the action "updatedevice", the installation id and the serial
						// list; the remaining six arguments are null.
						conGetStat
								.HttpsSend(
										"updatedevice",
										Installation
												.id(MainActivity.this),
										allSerials, null, null, null, null,
										null, null);

					}

				}

			}

			cursor.close();
			db.close();

			{
				// While this activity is resumed, notification 353 is cancelled and the WakeLocker
				// lock is released.
				notificationFlag = true;
				NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nMgr.cancel(353);
				WakeLocker.release();

			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		notificationFlag = false;
		// Balances the registerReceiver call in onResume, which creates a new ScreenReceiver each
		// time.
		unregisterReceiver(mReceiver);
	}

	public void SetFrag(int id, Fragment frag) {

		getSupportFragmentManager().beginTransaction().replace(id, frag).commit();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	/**
	 * Email notifications opens EmailMainActivity, About shows the about alert and Add shows
	 * AddDialog; any other item goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.Emailnotifications:
			Intent intent = new Intent(this, EmailMainActivity.class);
			startActivity(intent);

			return true;

		case R.id.About:
			Alert.ShowAboutAlert(this, this);
			return true;

		case R.id.Add:
			AddDialog add = new AddDialog();
			add.show(getSupportFragmentManager(), null);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called by FragmentSensorList with the row _id. A sensor in state NOT CONFIGURED goes to SSID
	 * setup, and any other sensor goes to the detail view, whose tab layouts depend on its type.
	 */
	@Override
	public void onSensorSelected(long id) {
		String state;
		final MyDatabaseHelper dbHelper = new MyDatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("SensorsMain", new String[] { "state" },
				"_id= ?", new String[] { String.valueOf(id) }, null, null,
				null);
		// The row must exist; if nothing matches, moveToFirst returns false and getString cannot
		// read a value.
		cursor.moveToFirst();
		state = cursor.getString(cursor.getColumnIndex("state"));
		cursor.close();
		db.close();
		// If the detail view is not available (single pane mode) open new
		// activity
		if (detail == null) {

			if (state.equals("NOT CONFIGURED")) {
				Intent intent = new Intent(this, PutSSIDActivity.class);
				startActivity(intent);

			} else {
				// setDetailLayout sets the static tab layout names on FragmentDetail before the
				// detail activity or fragment is shown.
				selectedType = getSensorType(id);
				setDetailLayout(selectedType);

				Intent intent = new Intent(this, DetailActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("selectedType", selectedType);
				startActivity(intent);

			}

		}

		// If the detail view is available (dual pane mode) replace the default
		// fragment
		else {

			if (state.equals("NOT CONFIGURED")) {
				FragmentPustSSID fPut = new FragmentPustSSID();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.viewer, fPut).commit();
				lastVieweddetail = getSupportFragmentManager()
						.findFragmentById(R.id.viewer);
			} else {
				selectedType = getSensorType(id);
				setDetailLayout(selectedType);
				df = new FragmentDetail(id);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.viewer, df).commit();

			}

		}

	}

	/**
	 * Reads the type column of the SensorsMain row with this _id, opening and closing its own
	 * database connection.
	 */
	private String getSensorType(long id) {
		String selectedType;
		final MyDatabaseHelper dbHelper = new MyDatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("SensorsMain", new String[] { "type" },
				"_id= ?", new String[] { String.valueOf(id) }, null, null,
				null);
		cursor.moveToFirst();
		selectedType = cursor.getString(cursor.getColumnIndex("type"));
		cursor.close();
		db.close();

		return selectedType;
	}

	/**
	 * Only Thermometer sets a graph tab and only Relay sets a control tab; other static fields
	 * keep earlier values, and an unmatched type changes nothing.
	 */
	static void setDetailLayout(String type) {
		if (type.equals(DeviceType.WaterLeakDetector)) {
			FragmentDetail.TAB_HIST_LAY = "HistoryWld";
			FragmentDetail.TAB_SETT_LAY = "SettingsWld";

		} else if (type.equals(DeviceType.DigitalInputs)) {
			FragmentDetail.TAB_HIST_LAY = "HistoryInputs";
			FragmentDetail.TAB_SETT_LAY = "SettingsInputs";

		} else if (type.equals(DeviceType.Thermometer)) {
			FragmentDetail.TAB_HIST_LAY = "HistoryTherm";
			FragmentDetail.TAB_SETT_LAY = "SettingsTherm";
			FragmentDetail.TAB_GRAPH_LAY = "GraphTherm";

		} else if (type.equals(DeviceType.Relay)) {
			FragmentDetail.TAB_HIST_LAY = "HistoryRelay";
			FragmentDetail.TAB_SETT_LAY = "SettingsRelay";
			FragmentDetail.TAB_CONTROL_LAY = "ControlRelay";
		}
	}

	/**
	 * Starts background registration only when getRegistrationId returns an empty string.
	 */
	private void RegisterGCM() {
		regId = getRegistrationId(this);

		if (regId.isEmpty()) {

			registerInBackground();
		} else {
			Log.i("SHIT", "No valid Google Play Services APK found.");

		}

	}

	/**
	 * Returns the stored id only if it was saved under the current version code; e.g. an id saved
	 * at version 3 read at version 4 returns an empty string, forcing a new registration.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("SHIT", "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(getApplicationContext());
		if (registeredVersion != currentVersion) {
			Log.i("SHIT", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * The registration id and app version are kept in a private preferences file named after this
	 * class's simple name.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// Looks up this app's own package, so the NameNotFoundException branch is rethrown
		// unchecked.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Runs gcm.register off the main thread because it does blocking network I/O; on IOException
	 * nothing is stored, so the next onCreate tries again.
	 */
	private void registerInBackground() {
		new AsyncTask<Object, Object, Object>() {

			protected String doInBackground(Object... params) {

				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
					}
					regId = gcm.register(PROJECT_ID);
					msg = "Device registered, registration ID=" + regId;

					// Saved together with the version code so that getRegistrationId can detect an
					// app update.
					storeRegistrationId(MainActivity.this, regId);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}

				return msg;
			}

		}

		.execute(null, null, null);
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("info", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because it runs on the background
		// thread.
		editor.commit();
	}
}
