/*
 * Defines the local SQLite schema: table and column names shared with the content provider
 * queries, CREATE statements for the main, inputs, temperature, relay and email tables, and ALTER
 * statements that add later columns. onCreate builds a new database, and onUpgrade takes the old
 * and new version numbers. Each settings table keys its rows on a unique sensor_id that references
 * SensorsMain._id with ON DELETE CASCADE, so a sensor has at most one row per settings table. All
 * columns are text, and flags are mostly the strings 'true' and 'false'.
 */
package spel.as.smart4house;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SensorsDb {
	
	public static final String SQLITE_TABLE = "SensorsMain";
	public static final String SQLITE_TABLE_SETTINGS_TEMP = "TempSettings";
	public static final String SQLITE_TABLE_SETTINGS_INPUTS = "InputsSettings";
	public static final String SQLITE_TABLE_SETTINGS_RELAY = "RelaySettings";
	public static final String SQLITE_TABLE_EMAIL = "Email";
	
	/**
	 * Column in each settings table that holds the main table's _id, and the column that settings
	 * updates filter on.
	 */
	public static final String KEY_SENSOR_ID = "sensor_id";
	public static final String KEY_HILIM_ENABLE = "hilim_enable";
	public static final String KEY_LOWLIM_ENABLE = "lowlim_enable";
	public static final String KEY_LIMIT_LOW = "low_limit";
	public static final String KEY_LIMIT_HI = "hi_limit";
	public static final String KEY_SEC_HILIM_ENABLE = "hilim_sec_enable";
	public static final String KEY_SEC_LOWLIM_ENABLE = "lowlim_sec_enable";
	public static final String KEY_SEC_LIMIT_LOW = "low_limit_sec";
	public static final String KEY_SEC_LIMIT_HI = "hi_limit_sec";
	public static final String KEY_GRAPH_POINTS = "graph_points";
	public static final String KEY_GRAPH_VALUES = "graph_values";
	public static final String KEY_FREQUENCY = "freq";
	public static final String KEY_FCSWITCH = "fc_switch";
	
	public static final String KEY_SERIAL = "serial";
	/**
	 * Primary key of the settings tables, separate from the _id used by the main and email tables.
	 */
	public static final String KEY_ROWID_S = "_id_s";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_PULSE_FIRST = "pulse_mode_first";
	public static final String KEY_PULSE_SECOND = "pulse_mode_second";
	public static final String KEY_KEEP_STATUS = "keep_status";
	public static final String KEY_RECONNECT_NOT = "reconnect_not";
	public static final String KEY_EMAIL_NOT = "email_not";
	/**
	 * Lives in the main table, unlike the third and fourth probe flags, which are in the inputs
	 * settings table.
	 */
	public static final String KEY_SEC_PROBE = "sec_probe";
	public static final String KEY_SEC_TITLE = "sec_title";
	public static final String KEY_SEC_VALUE = "sec_value";
	public static final String KEY_SEC_STATE = "sec_state";
	
	public static final String KEY_TYPE = "type";
	public static final String KEY_TITLE = "title";
	public static final String KEY_STATE = "state";
	public static final String KEY_VALUE = "value";

	public static final String KEY_THIRD_PROBE = "third_probe";
	public static final String KEY_THIRD_STATE = "third_state";
	public static final String KEY_THIRD_TITLE = "third_title";
	public static final String KEY_FOUR_PROBE = "four_probe";
	public static final String KEY_FOUR_STATE = "four_state";
	public static final String KEY_FOUR_TITLE = "four_title";

	public static final String KEY_BATTERY = "battery";

	public static final String KEY_PASS = "pass";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_EMAIL_MESS = "email_mess";
	
	
	private static final String LOG_TAG = "SensorsDb";
	

	/**
	 * "if not exists" lets onUpgrade run this statement against a database that already has the
	 * table. The limit defaults are 30 high and 15 low, stored as text.
	 */
	public static final String SETTINGS_TEMP_TABLE_CREATE =
			"create table if not exists "+SQLITE_TABLE_SETTINGS_TEMP+"(_id_s integer primary key autoincrement, " +
					"sensor_id integer unique, " +
					"hilim_enable text DEFAULT 'false', " +
					"lowlim_enable text DEFAULT 'false', " +
					"hi_limit text DEFAULT '30', " +
					"low_limit text DEFAULT '15', "+
					"hilim_sec_enable text DEFAULT 'false', " +
					"lowlim_sec_enable text DEFAULT 'false', " +
					"hi_limit_sec text DEFAULT '30', " +
					"low_limit_sec text DEFAULT '15', "+
					"graph_points text DEFAULT 'false', "+
					"graph_values text DEFAULT '0', "+
					"fc_switch text DEFAULT '2', "+
					"freq text DEFAULT '0', "+	
					" FOREIGN KEY("+KEY_SENSOR_ID+") REFERENCES "+SQLITE_TABLE+"("+KEY_ROWID+") ON DELETE CASCADE );";


	/**
	 * Has no "if not exists", so it only succeeds on a database without SensorsMain, which is the
	 * case in onCreate.
	 */
	public static final String MAIN_TABLE_CREATE =
			"create table "+SQLITE_TABLE+"(_id integer primary key autoincrement, " +
					"type text, "		+
					"title text, "		+
					"serial text, "	+
					"state text, "		+
					"value text, "		+
					"battery text, "		+	
					"sec_probe text, "	+
					"sec_title text, "	+
					"sec_state text, "	+
					"sec_value text, "	+
					"email_not text default '1' "	+
					");";

	/**
	 * Third and fourth input flags default to 'false'; onUpgrade does not run this statement.
	 */
	public static final String SETTINGS_INPUT_TABLE_CREATE =
			"create table "+SQLITE_TABLE_SETTINGS_INPUTS+"(_id_s integer primary key autoincrement, " +
					"sensor_id integer unique, " +
					"third_probe text  DEFAULT 'false', "	+
					"third_state text, "	+
					"third_title text, "	+
					"four_probe text  DEFAULT 'false', "	+
					"four_state text, "	+
					"four_title text, "	+
					" FOREIGN KEY("+KEY_SENSOR_ID+") REFERENCES "+SQLITE_TABLE+"("+KEY_ROWID+") ON DELETE CASCADE );";
	/**
	 * Created with "if not exists" because onUpgrade also runs it.
	 */
	public static final String SETTINGS_RELAY_TABLE_CREATE =
			"create table if not exists "+SQLITE_TABLE_SETTINGS_RELAY+"(_id_s integer primary key autoincrement, " +
					"sensor_id integer unique, " +
					"pulse_mode_first text  DEFAULT 'false', "		+
					"pulse_mode_second text " +
					"DEFAULT 'false'," +
					"keep_status " +
					"text " +
					"DEFAULT 'false'," +
					"reconnect_not " +
					"text " +
					"DEFAULT 'false'," +
					" FOREIGN KEY("+KEY_SENSOR_ID+") REFERENCES "+SQLITE_TABLE+"("+KEY_ROWID+") ON DELETE CASCADE );";
	/**
	 * Columns missing in tables of old revisions
	 */
	public static String ADD_EMAIL_NOT_TO_MAIN_TABLE = "ALTER TABLE "+ SQLITE_TABLE+
													   " ADD COLUMN "+ KEY_EMAIL_NOT+ " TEXT DEFAULT 1"; 
	/**
	 * Each ALTER adds one temperature-settings column with the same default as
	 * SETTINGS_TEMP_TABLE_CREATE. SQLite rejects ADD COLUMN for a column that already exists,
	 * which is why onUpgrade runs them inside try blocks.
	 */
	public static String ADD_KEY_SEC_HILIM_ENABLE_TO_SETTINGS_TEMP = "ALTER TABLE "+SQLITE_TABLE_SETTINGS_TEMP+
			" ADD COLUMN "+KEY_SEC_HILIM_ENABLE+" text DEFAULT false ";
	public static String ADD_KEY_SEC_LOLIM_ENABLE_TO_SETTINGS_TEMP = "ALTER TABLE "+SQLITE_TABLE_SETTINGS_TEMP+
			" ADD COLUMN "+KEY_SEC_LOWLIM_ENABLE+" text DEFAULT false ";
	public static String ADD_KEY_SEC_LIMIT_HI_TO_SETTINGS_TEMP = "ALTER TABLE "+SQLITE_TABLE_SETTINGS_TEMP+
			" ADD COLUMN "+KEY_SEC_LIMIT_HI+" text DEFAULT 30 ";
	public static String ADD_KEY_SEC_LIMIT_LOW_TO_SETTINGS_TEMP = "ALTER TABLE "+SQLITE_TABLE_SETTINGS_TEMP+
			" ADD COLUMN "+KEY_SEC_LIMIT_LOW+" text DEFAULT 15 ";
	public static String ADD_KEY_GRAPH_POINTS_TO_SETTINGS_TEMP = "ALTER TABLE "+SQLITE_TABLE_SETTINGS_TEMP+
			" ADD COLUMN "+KEY_GRAPH_POINTS+" text DEFAULT false ";
	public static String ADD_KEY_GRAPH_VALUES_TO_SETTINGS_TEMP = "ALTER TABLE "+SQLITE_TABLE_SETTINGS_TEMP+
			" ADD COLUMN "+KEY_GRAPH_VALUES+" text DEFAULT 0 ";
	public static String ADD_KEY_FC_SWITCH_TO_SETTINGS_TEMP = "ALTER TABLE "+SQLITE_TABLE_SETTINGS_TEMP+
			" ADD COLUMN "+KEY_FCSWITCH+" text DEFAULT 2 ";
	public static String ADD_KEY_FREQUENCY_TO_SETTINGS_TEMP = "ALTER TABLE "+SQLITE_TABLE_SETTINGS_TEMP+
			" ADD COLUMN "+KEY_FREQUENCY+" text DEFAULT 0 ";
	

	/**
	 * Table for email creating
	 */
	public static final String EMAIL_TABLE_CREATE =
			"create table "+SQLITE_TABLE_EMAIL+"(_id integer primary key autoincrement, " +
					"email text, "		+
					"email_mess text "		+	

					");";
	
	/**
	 * Method create all relevant tables in database
	 * @param db - database object
	 */
	public static void onCreate(SQLiteDatabase db) {

		Log.w(LOG_TAG, MAIN_TABLE_CREATE);

		// The main table is created first because the settings tables declare foreign keys to it.
		db.execSQL(MAIN_TABLE_CREATE);
		db.execSQL(SETTINGS_INPUT_TABLE_CREATE);
		db.execSQL(SETTINGS_TEMP_TABLE_CREATE);
		db.execSQL(SETTINGS_RELAY_TABLE_CREATE);
		db.execSQL(EMAIL_TABLE_CREATE);
	}
	/**
	 * Creating tables for old DB revisions or updating it
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion);
		// Only newVersion is checked, so any upgrade that ends at version 7 runs these steps
		// whatever oldVersion is, and any other target does nothing.
		switch(newVersion){
		case 7:
			// A try of its own, so a failure here does not skip the temperature columns.
			try {
				db.execSQL(ADD_EMAIL_NOT_TO_MAIN_TABLE);
			} catch (Exception e) {
			}

			// The eight ALTERs share one try, so the first one that throws skips the rest; the
			// exception is dropped and the upgrade goes on.
			try {
				db.execSQL(ADD_KEY_SEC_HILIM_ENABLE_TO_SETTINGS_TEMP);
				db.execSQL(ADD_KEY_SEC_LOLIM_ENABLE_TO_SETTINGS_TEMP);				

				db.execSQL(ADD_KEY_SEC_LIMIT_HI_TO_SETTINGS_TEMP);
				db.execSQL(ADD_KEY_SEC_LIMIT_LOW_TO_SETTINGS_TEMP);				
				
				db.execSQL(ADD_KEY_GRAPH_POINTS_TO_SETTINGS_TEMP);
				db.execSQL(ADD_KEY_GRAPH_VALUES_TO_SETTINGS_TEMP);				
				
				db.execSQL(ADD_KEY_FC_SWITCH_TO_SETTINGS_TEMP);
				db.execSQL(ADD_KEY_FREQUENCY_TO_SETTINGS_TEMP);
			} catch (Exception e) {
			}
			// Creates the temperature and relay tables when they are absent, and does nothing when
			// they exist.
			db.execSQL(SETTINGS_TEMP_TABLE_CREATE);
			db.execSQL(SETTINGS_RELAY_TABLE_CREATE);
			break;
			
		default:
			break;
		}		

	}
}
