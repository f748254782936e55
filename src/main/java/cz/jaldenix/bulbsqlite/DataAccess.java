/*
 * Base for table access classes: the open methods load the shared connection from the SQLiteDS
 * singleton into mDb and report whether it is non-null. close defers to the singleton, so it is
 * skipped when SQLiteDS keeps the database open.
 */
package cz.jaldenix.bulbsqlite;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DataAccess {
    protected SQLiteDatabase mDb = null;

    public boolean openToWrite() throws SQLException {
        // getInstance returns null until SQLiteDS.createInstance has run, so this call fails
        // before that.
        this.mDb = SQLiteDS.getInstance().getWritableDatabase();
        if (this.mDb == null) {
            return false;
        }
        return true;
    }

    public boolean openToRead() throws SQLException {
        this.mDb = SQLiteDS.getInstance().getReadableDatabase();
        if (this.mDb == null) {
            return false;
        }
        return true;
    }

    public void close() {
        SQLiteDS.getInstance().close();
    }
}
