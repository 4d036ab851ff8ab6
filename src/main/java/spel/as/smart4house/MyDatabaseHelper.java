/*
 * Opens the SQLite database TheHouse.db at schema version 7 and leaves table creation and upgrades
 * to SensorsDb. Foreign key checks are turned on for each connection.
 */
package spel.as.smart4house;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "TheHouse.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on the next
	 * open.
	 */
	private static final int DATABASE_VERSION = 7;

	MyDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SensorsDb.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		SensorsDb.onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// onConfigure runs before onCreate and onUpgrade, so the constraints already apply during
		// schema changes.
		db.setForeignKeyConstraintsEnabled(true);
	}
}
