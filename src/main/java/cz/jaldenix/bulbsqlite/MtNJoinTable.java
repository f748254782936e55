package cz.jaldenix.bulbsqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

/**
 * Stores many-to-many links as rows of two integer ids in the table named by TABLE_NAME. Given one
 * id column and a value, the fetch methods return the ids in the other column, using parseObject
 * to pick that column. The fetch, insert and existence-check methods open the shared connection
 * and close it themselves. delete, getCount and truncate use mDb as it stands, so the caller must
 * open it first.
 */
public class MtNJoinTable extends DataAccess {
    /**
     * Empty by default, so it must be set before any SQL is built from it.
     */
    public String TABLE_NAME = "";
    public String COL_ID_1 = "ID_1";
    public String COL_ID_2 = "ID_2";

    public String getCreateTableSql() {
        // Both columns are plain INTEGER, with no key or uniqueness constraint, so inserting the
        // same pair twice stores two rows.
        return "CREATE TABLE " + this.TABLE_NAME + " (" + this.COL_ID_1 + " INTEGER," + this.COL_ID_2 + " INTEGER);";
    }

    public String[] getAllColumns() {
        return new String[]{this.COL_ID_1, this.COL_ID_2};
    }

    public String fetchAllString(String whereColumn, int id) {
        openToWrite();
        Cursor c = this.mDb.query(this.TABLE_NAME, getAllColumns(), whereColumn + " = '" + id + "'", null, null, null, null);
        c.moveToFirst();
        // Starts from the sentinel -1, so the result is never empty: rows with partner ids 3 and 5
        // give "-1,3,5", and no rows give "-1".
        String returnList = "-1";
        while (!c.isAfterLast()) {
            // Must run before moveToNext, because parseObject reads the cursor's current row.
            returnList = returnList + "," + parseObject(whereColumn, c);
            c.moveToNext();
        }
        c.close();
        close();
        return returnList;
    }

    /**
     * Same query as fetchAllString, but it collects the partner ids into a list, which is empty
     * when nothing matches.
     */
    public ArrayList<Integer> fetchAll(String whereColumn, int id) {
        openToWrite();
        ArrayList<Integer> ret = new ArrayList<>();
        Cursor c = this.mDb.query(this.TABLE_NAME, getAllColumns(), whereColumn + " = '" + id + "'", null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ret.add(Integer.valueOf(parseObject(whereColumn, c)));
            c.moveToNext();
        }
        c.close();
        close();
        return ret;
    }

    public long insert(int id1, int id2) {
        openToWrite();
        if (SQLiteDS.getInstance().debugMode) {
            Log.v("SQLiteDS", "id1:" + id1 + " id2:" + id2);
        }
        ContentValues values = new ContentValues();
        values.put(this.COL_ID_1, Integer.valueOf(id1));
        values.put(this.COL_ID_2, Integer.valueOf(id2));
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        long result = this.mDb.insert(this.TABLE_NAME, null, values);
        close();
        return result;
    }

    public void delete(String whereColumn, int id) {
        this.mDb.delete(this.TABLE_NAME, whereColumn + " = '" + id + "'", null);
    }

    // Returns the id from the column opposite to whereColumn
    public int parseObject(String whereColumn, Cursor c) {
        String returnValue;
        if (whereColumn.compareToIgnoreCase(this.COL_ID_1) == 0) {
            returnValue = this.COL_ID_2;
        } else {
            returnValue = this.COL_ID_1;
        }
        return c.getInt(c.getColumnIndex(returnValue));
    }

    public int getCount() {
        // SELECT count(*) always yields exactly one row, so moveToFirst succeeds even for an empty
        // table, which gives 0.
        Cursor c = this.mDb.rawQuery("SELECT count(*) as Count FROM " + this.TABLE_NAME, null);
        try {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("Count"));
        } finally {
            c.close();
        }
    }

    public int getCount(String where) {
        Cursor c = this.mDb.rawQuery("SELECT count(*) as Count FROM " + this.TABLE_NAME + " WHERE " + where, null);
        try {
            c.moveToFirst();
            return c.getInt(c.getColumnIndex("Count"));
        } finally {
            c.close();
        }
    }

    public void truncate() {
        this.mDb.execSQL("DELETE FROM " + this.TABLE_NAME);
    }

    public boolean isTableExists() {
        if (SQLiteDS.getInstance().debugMode) {
            Log.v("TableDA", "isTableExists");
        }
        openToRead();
        Cursor cursor = this.mDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + this.TABLE_NAME + "'", null);
        // sqlite_master has a row for each table, so zero rows means no table by that name.
        if (cursor.getCount() == 0) {
            cursor.close();
            close();
            return false;
        }
        cursor.close();
        close();
        return true;
    }
}
