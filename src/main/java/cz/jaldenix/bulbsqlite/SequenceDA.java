/*
 * Keeps named integer counters in the SEQUENCE table, one row per name, through the inherited mDb
 * handle. createSequence inserts a row, getActualValue reads it, setValue overwrites it, and
 * getNextValue reads the value, adds one and writes the result back. Reads expect the row to
 * exist, so createSequence must run for a name before any read.
 */
package cz.jaldenix.bulbsqlite;

import android.content.ContentValues;
import android.database.Cursor;

public class SequenceDA extends DataAccess {

	public static final String TABLE_NAME = "SEQUENCE";
	public static final String COL_NAME = "name";
	public static final String COL_VALUE = "value";

	public static final String SEQUENCE_ID = "id";

	private String[] allColumns = { COL_NAME, COL_VALUE };

	// Database creation sql statement
	public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + COL_NAME + " VARCHAR2(50) primary key, " + COL_VALUE + " INTEGER);";

	public void createSequence(String seqName, int startValue) {
		insert(seqName, startValue);
	}

	public int getActualValue(String name) {
		// The column is aliased as "value" so that getColumnIndex finds it by that name.
		Cursor cursor = mDb.rawQuery("SELECT " + COL_VALUE + " as value FROM " + TABLE_NAME + " WHERE " + COL_NAME + " = ?", new String[] { name });
		try {
			cursor.moveToFirst();
			return cursor.getInt(cursor.getColumnIndex("value"));
		} finally {
			cursor.close();
		}
	}

	public int getNextValue(String name) {
		Cursor cursor = mDb.rawQuery("SELECT " + COL_VALUE + " as value FROM " + TABLE_NAME + " WHERE " + COL_NAME + " = ?", new String[] { name });
		int returnV;
		try {
			cursor.moveToFirst();
			// Example: a stored 5 gives 6, which is then written back and returned.
			returnV = cursor.getInt(cursor.getColumnIndex("value")) + 1;
		} finally {
			cursor.close();
		}
		// The write happens after the cursor is closed, as a separate statement from the read.
		this.update(name, returnV);
		return returnV;
	}

	public void setValue(String name, int value) {
		this.update(name, value);
	}

	private void update(ContentValues contentValues, String sequenceId) {
		mDb.update(TABLE_NAME, contentValues, sequenceId, null);
	}

	private void update(String name, int value) {
		ContentValues contentValues = new ContentValues();
		// A null name changes nothing, since there is no row to match.
		if (name != null) {
			contentValues.put(COL_NAME, name);
			contentValues.put(COL_VALUE, value);
			mDb.update(TABLE_NAME, contentValues, COL_NAME + " = ?", new String[] { name });
		}
	}

	/**
	 * Returns the insert's result, or -1 without touching the database when the name is null.
	 */
	private long insert(String name, int value) {
		ContentValues initialValues = new ContentValues();
		if (name != null) {
			initialValues.put(COL_NAME, name);
			initialValues.put(COL_VALUE, value);
			return mDb.insert(TABLE_NAME, null, initialValues);
		} else {
			return -1;
		}
	}

	public int getCount() {
		Cursor cursor = null;
		cursor = mDb.rawQuery("SELECT count(*) as Count FROM " + TABLE_NAME, null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(cursor.getColumnIndex("Count"));
		} finally {
			cursor.close();
		}
	}

	public void truncate() {
		// Removes every row but keeps the table.
		mDb.execSQL("DELETE FROM " + TABLE_NAME);
	}
}
