package cz.jaldenix.bulbsqlite;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cz.jaldenix.bulbtools.FileUtils;

import java.io.File;
import java.util.HashMap;

/**
 * A process-wide SQLiteOpenHelper singleton that createInstance builds once. It can first decrypt
 * a password-protected database file, then it opens the database once to turn on foreign keys. The
 * read and write getters share a single cached SQLiteDatabase, so table classes reuse one handle.
 * close leaves the handle open when keepDBOpen is set, while forceClose always closes it, clears
 * the singleton and re-encrypts the file. TableDA helpers are created lazily and cached per model
 * class.
 */
public class SQLiteDS extends SQLiteOpenHelper {
    /**
     * Static and overwritten by a non-null databaseName, so it also names the files used by
     * decryptDatabase and encryptDatabase after the instance exists.
     */
    public static String DATABASE_NAME = "DATABASE";
    private static final int DATABASE_VERSION = 1;
    private static Application application;
    /**
     * Kept for encryptDatabase at forceClose; null means no encryption step.
     */
    private static String passwordDB;
    private static final int VERSION = 12;
    private static SQLiteDS instance = null;
    private boolean dbCreated = false;
    /**
     * When true, close does nothing and the connection stays cached until forceClose.
     */
    private boolean keepDBOpen = false;
    public boolean debugMode = false;
    /**
     * The one handle returned by both getters; null or closed means the next getter call opens a
     * new one.
     */
    private SQLiteDatabase sqLiteDatabase = null;
    private HashMap<Class<? extends Object>, TableDA> tables = null;

    /**
     * Returns null before createInstance and again after forceClose.
     */
    public static SQLiteDS getInstance() {
        return instance;
    }

    public static SQLiteDS createInstance(Application application2, boolean debugMode2, boolean keepDBOpen2, String databaseName, String password) throws Exception {
        // Only the first call uses its arguments; later calls return the existing instance
        // unchanged, even with a different name or password.
        if (instance == null) {
            application = application2;
            passwordDB = password;
            application2.getClass();
            if (databaseName != null) {
                DATABASE_NAME = databaseName;
            }
            // Runs before the helper opens the file, so SQLite sees the decrypted file rather than
            // a missing one.
            decryptDatabase(password);
            instance = new SQLiteDS(application2.getApplicationContext(), debugMode2, keepDBOpen2, databaseName);
            // Opening here triggers onConfigure and, for a new file, onCreate. The close below
            // releases the handle only when keepDBOpen is false.
            instance.sqLiteDatabase = instance.getWritableDatabase();
            instance.sqLiteDatabase.execSQL("PRAGMA foreign_keys=ON;");
            instance.close();
        }
        return instance;
    }

    public static SQLiteDS createInstance(Application application2, boolean debugMode2, boolean keepDBOpen2, String databaseName) throws Exception {
        return createInstance(application2, debugMode2, keepDBOpen2, databaseName, null);
    }

    private SQLiteDS(Context context, boolean debugMode2, boolean keepDBOpen2, String databaseName) {
        super(context, databaseName == null ? DATABASE_NAME : databaseName, null, 1);
        if (databaseName != null) {
            DATABASE_NAME = databaseName;
        }
        Log.v("SQLiteDS", "USING BULBSQlite v12 made by Tomas Kral");
        if (debugMode2) {
            Log.v("SQLiteDS", "created");
        }
        this.tables = new HashMap<>();
        this.keepDBOpen = keepDBOpen2;
        this.debugMode = debugMode2;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Returns the cached handle even if it was opened through getWritableDatabase, so one
        // connection serves reads and writes.
        if (this.sqLiteDatabase != null && this.sqLiteDatabase.isOpen()) {
            return this.sqLiteDatabase;
        }
        if (this.debugMode) {
            Log.v("SQLiteDS", "getReadableDatabase");
        }
        this.sqLiteDatabase = super.getReadableDatabase();
        return this.sqLiteDatabase;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (this.sqLiteDatabase != null && this.sqLiteDatabase.isOpen()) {
            return this.sqLiteDatabase;
        }
        if (this.debugMode) {
            Log.v("SQLiteDS", "getWritableDatabase");
        }
        this.sqLiteDatabase = super.getWritableDatabase();
        return this.sqLiteDatabase;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public synchronized void close() {
        // With keepDBOpen true this is a no-op, and every table class keeps using the cached
        // handle.
        if (this.sqLiteDatabase != null && this.sqLiteDatabase.isOpen() && !this.keepDBOpen) {
            super.close();
            if (this.debugMode) {
                Log.v("SQLiteDS", "close");
            }
            this.sqLiteDatabase = null;
        }
    }

    /**
     * Ignores keepDBOpen. It clears the singleton so a later createInstance builds afresh and
     * decrypts again, and it encrypts only after the connection is closed. encryptDatabase runs
     * even if no handle was open.
     */
    public synchronized void forceClose() throws Exception {
        if (this.sqLiteDatabase != null && this.sqLiteDatabase.isOpen()) {
            super.close();
            if (this.debugMode) {
                Log.v("SQLiteDS", "forceClose");
            }
            this.sqLiteDatabase.close();
            this.sqLiteDatabase = null;
        }
        instance = null;
        encryptDatabase();
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Runs on every connection the helper opens, so foreign keys stay on after reopening, not
        // only for the first open in createInstance.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (this.debugMode) {
            Log.v("SQLiteDS", "onCreate");
        }
        // Set only when the helper finds no existing database file and creates one.
        this.dbCreated = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (this.debugMode) {
            Log.v("SQLiteDS", "onUpgrade");
        }
    }

    public void clear() {
        if (this.debugMode) {
            Log.v("SQLiteDS", "clear");
        }
    }

    /**
     * Creates at most one TableDA per class and caches it, so initDatabase runs only on the first
     * request for that class.
     */
    public TableDA getTable(Class<? extends Object> tableClass) {
        if (tableClass == null && this.debugMode) {
            Log.v("SQLiteDS", "getTable on null object!!!");
        }
        if (this.tables.containsKey(tableClass)) {
            if (this.debugMode) {
                Log.v("SQLiteDS", "getTable - returning table for " + tableClass.getSimpleName());
            }
            return this.tables.get(tableClass);
        }
        if (this.debugMode) {
            Log.v("SQLiteDS", "getTable - creating table for " + tableClass.getSimpleName());
        }
        TableDA table = new TableDA(this);
        table.initDatabase(tableClass);
        this.tables.put(tableClass, table);
        return this.tables.get(tableClass);
    }

    /**
     * Executes DROP TABLE without IF EXISTS, so a missing table throws instead of returning false.
     * It returns true whenever the statement succeeds.
     */
    public boolean dropTable(String TABLE_NAME) {
        getWritableDatabase().execSQL("DROP TABLE " + TABLE_NAME + ";");
        close();
        return true;
    }

    /**
     * Only classes already registered through getTable can be dropped this way; any other class
     * returns false.
     */
    public boolean dropTable(Class<? extends Object> c) {
        if (this.tables.containsKey(c)) {
            return dropTable(this.tables.get(c).getTABLE_NAME());
        }
        return false;
    }

    /**
     * Logs the stored CREATE statement of every table and index in sqlite_master. It leaves the
     * database open.
     */
    public void printDBStructure() {
        SQLiteDatabase db = getWritableDatabase();
        Log.v(getClass().getSimpleName(), db.getPath());
        Cursor c = db.rawQuery("SELECT type, name, sql, tbl_name FROM sqlite_master", new String[0]);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            int fields = c.getColumnCount();
            for (int i = 0; i < fields; i++) {
                if (c.getColumnName(i).compareToIgnoreCase("sql") == 0) {
                    Log.v(getClass().getSimpleName(), c.getString(i));
                }
            }
            c.moveToNext();
        }
        c.close();
    }

    public static Application getApplication() {
        return application;
    }

    private static void decryptDatabase(String password) throws Exception {
        if (password != null) {
            Log.v("SQLiteDS", "decryptDatabase");
            // E.g. package com.example with name DATABASE gives, for the primary user,
            // /data/user/0/com.example/databases/DATABASE.cry.
            File dbCryFile = new File(application.getDatabasePath(DATABASE_NAME).getAbsolutePath() + ".cry");
            File dbFile = application.getDatabasePath(DATABASE_NAME);
            Log.v("SQLiteDS", dbCryFile.getAbsolutePath() + " , exists:" + dbCryFile.exists() + " , canWrite:" + dbCryFile.canWrite());
            Log.v("SQLiteDS", "size crypted:" + dbCryFile.length());
            // The .cry file is decrypted only if present and writable, then deleted, so after
            // startup only the plain file remains.
            if (dbCryFile.exists() && dbCryFile.canWrite()) {
                FileUtils.decrypt(dbCryFile.getAbsolutePath(), password, dbFile.getAbsolutePath());
                dbCryFile.delete();
                Log.v("SQLiteDS", "size original:" + dbFile.length());
            }
        }
    }

    private static void encryptDatabase() throws Exception {
        if (passwordDB != null) {
            Log.v("SQLiteDS", "encryptDatabase");
            File dbFile = application.getDatabasePath(DATABASE_NAME);
            File dbCryFile = new File(application.getDatabasePath(DATABASE_NAME).getAbsolutePath() + ".cry");
            Log.v("SQLiteDS", dbFile.getAbsolutePath() + " , exists:" + dbFile.exists() + " , canWrite:" + dbFile.canWrite());
            Log.v("SQLiteDS", "size original:" + dbFile.length());
            // Any old .cry file is removed first. The plain file is deleted after encryption, so
            // between forceClose and the next createInstance only the encrypted copy exists.
            if (dbFile.exists() && dbFile.canWrite()) {
                if (dbCryFile.exists()) {
                    dbCryFile.delete();
                }
                FileUtils.encryptfile(dbFile.getAbsolutePath(), passwordDB, dbCryFile.getAbsolutePath());
                dbFile.delete();
                Log.v("SQLiteDS", "size crypted:" + dbCryFile.length());
            }
        }
    }
}
