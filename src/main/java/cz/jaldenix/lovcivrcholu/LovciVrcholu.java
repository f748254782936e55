/*
 * Application subclass that builds shared services when the process starts: onCreate publishes
 * itself in the static instance field, creates the DataUpdater and notification channel, and opens
 * a DatabaseHelper held statically for getDatabaseHelper. closeDB releases that helper and stops
 * the updater's timed communication, so getDatabaseHelper returns null until createDatabaseHelper
 * runs again.
 */
package cz.jaldenix.lovcivrcholu;

import android.app.Application;

import cz.jaldenix.lovcivrcholu.model.DatabaseHelper;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

/**
 * Main "class" of whole app, contains app related variables, methods and instances
 */
public class LovciVrcholu extends Application {
    /**
     * "activity" variables of main application activities
     */
    private static boolean
            startingMainActivity = false,
            exiting = false;
    /**
     * DB helper instance
     */
    private static DatabaseHelper databaseHelper = null;

    /**
     * Set in onCreate; null before the Application is created.
     */
    public static LovciVrcholu instance;

    /**
     * Data updater instance
     */
    private DataUpdater dataUpdater;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("LovciVrcholu", "onCreate");
        instance = this;
        Log.ENABLED = false;
        dataUpdater = new DataUpdater(this);
        Tools.createNotificationChannel(this);
        createDatabaseHelper();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        closeDB();
    }

    public static DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * Replaces the static helper without closing a previous one, so call it only after closeDB or
     * at startup.
     */
    public DatabaseHelper createDatabaseHelper() {
        databaseHelper = new DatabaseHelper(this);
        return databaseHelper;
    }

    public DataUpdater getDataUpdater() {
        return dataUpdater;
    }

    public void closeDB() {
        Log.v("LovciVrcholu", "closeDB");
        if (null != databaseHelper) {
            databaseHelper.closeDB();
            databaseHelper = null;
        }
        // Runs even when the helper was already null and needs dataUpdater from onCreate.
        dataUpdater.destroyTimedCommunication();
    }

    public static boolean isStartingMainActivity() {
        return startingMainActivity;
    }


    public static boolean isExiting() {
        return exiting;
    }


    /**
     * Static flags shared by activities; the log tag differs from the class tag.
     */
    public static void setStartingMainActivity(boolean startingMainActivity) {
        LovciVrcholu.startingMainActivity = startingMainActivity;
        Log.v("LovciZazitku", "startingMainActivity:" + startingMainActivity);
    }


    public static void setExiting(boolean exiting) {
        LovciVrcholu.exiting = exiting;
        Log.v("LovciZazitku", "exiting:" + exiting);
    }


}
