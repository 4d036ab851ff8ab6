/*
 * Content provider over the MyDatabaseHelper database that exposes sensors (SensorsMain) and
 * per-type settings tables through URIs under one authority. uriMatcher maps each path to a code,
 * and every method switches on that code to pick a table or join; an unmatched URI throws
 * IllegalArgumentException. Queries on the settings paths left-join SensorsMain with
 * InputsSettings, RelaySettings or TempSettings on sensor_id, and each returned cursor is tied to
 * the requested URI. Several sensor and input-settings writes notify CONTENT_URI_INPUTS instead of
 * their own URI, so observers of that URI refresh after those changes.
 */
package spel.as.smart4house;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class MyContentProvider extends ContentProvider {
	// database
	private MyDatabaseHelper dbHelper;

	// used for the UriMacher
	private static final int ALL_WLDS = 10;
	private static final int SINGLE_WLD = 20;
	private static final int ALL_SETTINGS = 30;
	private static final int SINGLE_SETTING = 40;
	private static final int ALL_INPUTS = 50;
	private static final int SINGLE_INPUT = 60;
	private static final int ALL_INPUTS_JOIN = 70;
	private static final int RELAY_SETTINGS = 80;
	private static final int ALL_THERMS_JOIN = 90;
	private static final int THERM_SETTINGS = 100;

	private static final String AUTHORITY = "spel.as.smart4house.contentprovider";

	public static final Uri CONTENT_URI_WLDS = Uri.parse("content://"
			+ AUTHORITY + "/sensorswld");
	public static final Uri CONTENT_URI_SETTINGS = Uri.parse("content://"
			+ AUTHORITY + "/settings");
	public static final Uri CONTENT_URI_INPUTS = Uri.parse("content://"
			+ AUTHORITY + "/sensorsinputs");

	public static final Uri CONTENT_URI_INPUTS_SETTINGS = Uri.parse("content://"
			+ AUTHORITY + "/inputssettings");
	public static final Uri CONTENT_URI_RELAY_SETTINGS = Uri.parse("content://"
			+ AUTHORITY + "/relaysettings");
	public static final Uri CONTENT_URI_THERM_SETTINGS = Uri.parse("content://"
			+ AUTHORITY + "/thermsettings");
	

	/**
	 * Paths that are not registered return NO_MATCH and reach the throwing default branch.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "sensorswld", ALL_WLDS);
		// "#" matches only a numeric segment, e.g. sensorswld/5 gives SINGLE_WLD while
		// sensorswld/abc matches nothing.
		uriMatcher.addURI(AUTHORITY, "sensorswld/#", SINGLE_WLD);
		uriMatcher.addURI(AUTHORITY, "settings", ALL_SETTINGS);
		uriMatcher.addURI(AUTHORITY, "settings/#", SINGLE_SETTING);
		uriMatcher.addURI(AUTHORITY, "sensorsinputs", ALL_INPUTS);
		uriMatcher.addURI(AUTHORITY, "sensorsinputs/#", SINGLE_INPUT);
		uriMatcher.addURI(AUTHORITY, "inputssettings", ALL_INPUTS_JOIN);
		uriMatcher.addURI(AUTHORITY, "relaysettings", RELAY_SETTINGS);
		uriMatcher.addURI(AUTHORITY, "thermsettings", THERM_SETTINGS);

	}

	@Override
	public boolean onCreate() {
		dbHelper = new MyDatabaseHelper(getContext());

		return false;
	}

	@Override
	public String getType(Uri uri) {
		// Collection paths get dir MIME types and single-row paths get item MIME types.
		switch (uriMatcher.match(uri)) {
		case ALL_WLDS:
			return "vnd.android.cursor.dir/vnd.spel.as.smart4house.contentprovider.sensorswld";
		case SINGLE_WLD:
			return "vnd.android.cursor.item/vnd.spel.as.smart4house.contentprovider.sensorswld";
		case ALL_SETTINGS:
			return "vnd.android.cursor.dir/vnd.spel.as.smart4house.contentprovider.settings";
		case SINGLE_SETTING:
			return "vnd.android.cursor.item/vnd.spel.as.smart4house.contentprovider.settings";
		case ALL_INPUTS:
			return "vnd.android.cursor.dir/vnd.spel.as.smart4house.contentprovider.sensorsinputs";
		case SINGLE_INPUT:
			return "vnd.android.cursor.item/vnd.spel.as.smart4house.contentprovider.sensorsinputs";
		case ALL_INPUTS_JOIN:
			return "vnd.android.cursor.dir/vnd.spel.as.smart4house.contentprovider.inputssettings";
		case RELAY_SETTINGS:
			return "vnd.android.cursor.dir/vnd.spel.as.smart4house.contentprovider.relaysettings";
		case THERM_SETTINGS:
			return "vnd.android.cursor.dir/vnd.spel.as.smart4house.contentprovider.thermsettings";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id;
		switch (uriMatcher.match(uri)) {
		case ALL_WLDS:
			// The returned URI appends the new rowid, e.g. sensorswld/7; on failure insert returns
			// -1, giving sensorswld/-1.
			id = db.insert("SensorsMain", null, values);
			getContext().getContentResolver().notifyChange(CONTENT_URI_INPUTS,
					null);
			return Uri.parse(CONTENT_URI_WLDS + "/" + id);
		case ALL_INPUTS_JOIN:
			// With CONFLICT_IGNORE, a row that breaks a constraint is skipped and the returned id
			// is -1.
			id = db.insertWithOnConflict("InputsSettings", null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
			getContext().getContentResolver().notifyChange(CONTENT_URI_INPUTS,
					null);
			return Uri.parse(CONTENT_URI_INPUTS + "/" + id);
		case RELAY_SETTINGS:
			id = db.insertWithOnConflict("RelaySettings", null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
			// Relay and thermometer inserts send no change notification.
			return Uri.parse(CONTENT_URI_RELAY_SETTINGS + "/" + id);
		case THERM_SETTINGS:
			id = db.insertWithOnConflict("TempSettings", null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
			
			
			return Uri.parse(CONTENT_URI_THERM_SETTINGS + "/" + id);
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Opens the writable database even for reads, the same connection used for writes.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case ALL_WLDS:
			queryBuilder.setTables("SensorsMain");
			break;
		case SINGLE_WLD:
			queryBuilder.setTables("SensorsMain");
			String id = uri.getLastPathSegment();
			// The id comes from the last path segment, which the # pattern limits to digits.
			queryBuilder.appendWhere("_id=" + id);
			break;
		case ALL_SETTINGS:
			queryBuilder.setTables("InputsSettings");
			break;
		case SINGLE_SETTING:
			queryBuilder.setTables("InputsSettings");
			id = uri.getLastPathSegment();
			// Settings rows are keyed by sensor_id, not by their own _id.
			queryBuilder.appendWhere("sensor_id=" + id);
			break;

		case ALL_INPUTS:
			queryBuilder
					.setTables("SensorsMain LEFT OUTER JOIN InputsSettings ON (SensorsMain._id=InputsSettings.sensor_id)");
			break;
		case SINGLE_INPUT:
			queryBuilder
					.setTables("SensorsMain LEFT OUTER JOIN InputsSettings ON (SensorsMain._id=InputsSettings.sensor_id)");
			id = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id=" + id);
			break;
		case RELAY_SETTINGS:
			queryBuilder
					.setTables("SensorsMain LEFT OUTER JOIN RelaySettings ON (SensorsMain._id=RelaySettings.sensor_id)");
			break;
		case THERM_SETTINGS:
			queryBuilder
			.setTables("SensorsMain LEFT OUTER JOIN TempSettings ON (SensorsMain._id=TempSettings.sensor_id)");
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Passes no grouping or having clause; the caller's projection, selection and sort order
		// go through unchanged.
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int rowsDeleted = 0;
		String id;
		switch (uriMatcher.match(uri)) {
		case ALL_WLDS:
			// Deletes from SensorsMain using only the caller's selection, then notifies
			// CONTENT_URI_INPUTS rather than sensorswld.
			uri = CONTENT_URI_INPUTS;

			break;
		case SINGLE_WLD:
			// Segment 1 is the id that follows sensorswld.
			id = uri.getPathSegments().get(1);
			// e.g. sensorswld/4 with selection "state=?" becomes "_id=4 AND (state=?)".
			selection = "_id=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ")" : "");

			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Every matched case deletes from SensorsMain only.
		rowsDeleted = db.delete("SensorsMain", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowsUpdated = 0;
		switch (uriMatcher.match(uri)) {
		case ALL_WLDS:
			rowsUpdated = db.update("SensorsMain", values, selection,
					selectionArgs);
			// Sensor changes are announced on CONTENT_URI_INPUTS, the URI that join queries over
			// sensors and inputs watch.
			uri = CONTENT_URI_INPUTS;
			break;
		case SINGLE_WLD:
			break;
		case ALL_INPUTS_JOIN:
			rowsUpdated = db.update("InputsSettings", values, selection,
					selectionArgs);
			uri = CONTENT_URI_INPUTS;

			break;
		case RELAY_SETTINGS:
			// Relay and thermometer updates keep their own URI for the notification below.
			rowsUpdated = db.update("RelaySettings", values, selection,
					selectionArgs);

			break;
		case THERM_SETTINGS:
			rowsUpdated = db.update("TempSettings", values, selection,
					selectionArgs);

			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// make sure that potential listeners are getting notified
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}
}
