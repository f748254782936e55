/*
 * Wraps one encrypted SQLite data source (SQLiteDS) and gives typed read and write methods for the
 * app's tables: settings, places, mountain ranges, countries, localities, images, ratings,
 * check-ins, users, friends, routes, stats, messages, quizzes and offline map metadata. The
 * constructor must run first. It gets or generates the database password, opens the database,
 * rebuilds it from scratch if opening throws, and then touches every table before setting
 * databaseInited. Nearly every method builds a WHERE string by concatenation, calls the matching
 * table handle and swallows any exception, returning null, 0 or false, or doing nothing. Check-ins
 * go through CheckInPoint's own static layer instead of sqLiteDS. A shared DataCache holds the
 * theme, visited peaks, last nearest place and weather alerts, and some methods read it before
 * touching the database.
 */
package cz.jaldenix.lovcivrcholu.model;

import android.app.Activity;
import android.app.Application;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbsqlite.SQLiteDS;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Badge;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Friend;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Locality;
import cz.jaldenix.lovcivrcholu.model.dataclasses.MapMetadata;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Message;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.OverallRating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Quiz;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Rating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.TableVersion;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.Route;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.RouteStop;
import cz.jaldenix.lovcivrcholu.model.dataclasses.stats.Stat;
import cz.jaldenix.lovcivrcholu.model.dataclasses.stats.StatType;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherAlert;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.model.enums.PlaceType;
import cz.jaldenix.lovcivrcholu.network.updators.WeatherUpdator;
import cz.jaldenix.lovcivrcholu.utils.LatLng;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.SharedPreferencesUtils;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.listeners.BasicListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class DatabaseHelper {

    /**
     * Created with the helper and handed out by getDataCache, so callers and this class read and
     * write the same in-memory theme, visited-peak, nearest-place and weather-alert state.
     */
    private final DataCache dataCache;
    /**
     * Checked once at the end of the constructor. It can only be assigned through
     * setBasicListener.
     */
    private BasicListener basicListener;

    /**
     * Becomes true when the constructor has finished its table setup, even if some tables failed,
     * because each failure is only printed.
     */
    public boolean databaseInited = false;
    /**
     * Set only when the first open threw and the database files were deleted and created again,
     * which means local data was discarded.
     */
    public boolean databaseCorrupted = false;
    /**
     * Set when reloadUserFromBackup parsed a stored user JSON after a rebuild and passed it to
     * insertUser.
     */
    public boolean userBackupFoundedAndUsed = false;

    public void setBasicListener(BasicListener basicListener) {
        this.basicListener = basicListener;
    }

    /**
     * Kept in shared preferences under "db_pass" so the same password opens the encrypted file on
     * every start. Losing that preference makes the existing file unreadable with a new password.
     */
    private String dbPass;
    /**
     * Null after closeDB or when both open attempts fail. In either case every method that uses it
     * throws inside its try and returns its fallback value.
     */
    private SQLiteDS sqLiteDS;
    private final Application application;

    public DatabaseHelper(Application application) {
        Log.v("DatabaseHelper", "SQLiteDS.createInstance");

        // Start timestamp. It is turned into the elapsed milliseconds just before the final log
        // line.
        long delta = System.currentTimeMillis();

        this.dataCache = new DataCache();
        this.application = application;

        dbPass = SharedPreferencesUtils.getStringValue(application, "db_pass");
        // With no stored password, a random UUID with its dashes removed (32 hex characters) is
        // generated and stored at once, so every later start reuses it.
        if (dbPass == null || dbPass.isEmpty()) {
            dbPass = UUID.randomUUID().toString().replaceAll("-", "");
            SharedPreferencesUtils.storeValue(application, "db_pass", dbPass);
        }

        try {
            Log.v("DatabaseHelper", "openDatabaseFile");
            // Opens the database named after the application label, encrypted with dbPass.
            sqLiteDS = SQLiteDS.createInstance(application,
                    false,
                    true,
                    application.getApplicationInfo().name, dbPass);
        } catch (Exception e) {
            // Any exception while opening is treated as corruption. The half-open handle is
            // closed, both files are removed and an empty database is created in their place.
            Log.v("DatabaseHelper", "openDatabaseFile! database corruption");
            try {
                if (sqLiteDS != null)
                    sqLiteDS.forceClose();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Cleared even if forceClose threw, so no half-open handle is reused below.
            sqLiteDS = null;

            databaseCorrupted = true;

            // Both the ".cry" file and the plain database file are deleted, so the retry below
            // starts with an empty database. The paths come from the app's database directory and
            // the application label.
            File f = application.getDatabasePath(application.getApplicationInfo().name + ".cry");
            File f3 = application.getDatabasePath(application.getApplicationInfo().name);

            // The delete results are only logged. A failed delete does not stop the retry.
            boolean f_d = false;
            boolean f3_d = false;

            if (f.exists())
                f_d = f.delete();
            if (f3.exists())
                f3_d = f3.delete();

            Log.v("DatabaseHelper", "trying to delete" + f.getAbsolutePath() + " : " + f_d);
            Log.v("DatabaseHelper", "trying to delete" + f3.getAbsolutePath() + " : " + f3_d);

            try {
                // Second open attempt. If this also throws, sqLiteDS stays null, and the getTable
                // calls and reloadUserFromBackup below fail inside their own catch blocks.
                sqLiteDS = SQLiteDS.createInstance(application,
                        false,
                        true,
                        application.getApplicationInfo().name, dbPass);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                // After a rebuild the user table is empty, so the backed-up user is restored and
                // marked logged in.
                reloadUserFromBackup(application);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Each table is touched in its own try block, so one failing table does not skip the rest.
        // A null sqLiteDS makes every one of these throw and be caught here.
        try {
            sqLiteDS.getTable(CommonSettings.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(TableVersion.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(Locality.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(Country.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(Place.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(Mountains.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // CheckInPoint sets up its own database layer through a static call. The check-in
            // methods below use CheckInPoint.fetch and CheckInPoint.dbObjectLayer instead of
            // sqLiteDS.
            CheckInPoint.initDBLayer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(User.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(Image.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(Rating.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(Stat.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(StatType.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(RouteStop.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(Route.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(Friend.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sqLiteDS.getTable(Message.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Badge also sets up its own layer statically, like CheckInPoint.
            Badge.initDBLayer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        delta = System.currentTimeMillis() - delta;

        Log.v("DatabaseHelper", "started in :" + delta + "ms");
        // Set after all setup attempts, whether they succeeded or not.
        databaseInited = true;

        if (basicListener != null)
            basicListener.onEvent();

    }

    /**
     * Restores a user from JSON kept in shared preferences. "cu_back" takes priority over
     * "au_back"; the log lines call these the last user and the anonymous user. The restored user
     * is marked logged, so getLoggedUser returns it.
     */
    private void reloadUserFromBackup(Application application) {


        // Makes sure the User table exists in the fresh database before insertUser writes to it.
        sqLiteDS.getTable(User.class);

        String au_back = SharedPreferencesUtils.getStringValue(application, "au_back");

        String cu_back = SharedPreferencesUtils.getStringValue(application, "cu_back");

        // When cu_back is present, the method returns after trying it even if parsing fails.
        // au_back is used only when cu_back is null or empty.
        if (cu_back != null && !cu_back.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(cu_back);
                User user = User.fromJson(jsonObject);
                user.setLogged(true);
                insertUser(user);
                // Set right after insertUser. insertUser swallows its own errors, so this flag
                // confirms a successful parse rather than a confirmed insert.
                userBackupFoundedAndUsed = true;
                Log.v("DatabaseHelper", "reloadUserFromBackup :" + " fouded lastUser and used");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return;
        }

        // With neither backup stored, nothing is inserted and the flag stays false.
        if (au_back == null || au_back.isEmpty()) {
            return;
        }


        try {
            JSONObject jsonObject = new JSONObject(au_back);
            User user = User.fromJson(jsonObject);
            user.setLogged(true);
            insertUser(user);
            userBackupFoundedAndUsed = true;
            Log.v("DatabaseHelper", "reloadUserFromBackup :" + " fouded anonymous and used");

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Afterwards the handle is null. Every method that goes through sqLiteDS then fails inside its
     * catch and returns its fallback. This class has no way to reopen it.
     */
    public void closeDB() {
        Log.v("DatabaseHelper", "closeDB");
        try {
            sqLiteDS.forceClose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sqLiteDS = null;
    }


    /**
     * Per-instance counter starting at 0. getNextMountainsId returns 1, 2, 3 and so on without
     * checking the Mountains table.
     */
    int mid = 0;
    private long getNextMountainsId() {

        mid++;

        return mid;
    }

    /**
     * In-memory counter used for new check-in ids. It restarts at 0 for every helper instance and
     * skips ids already present in the CheckInPoint table.
     */
    int peakId = 0;
    /**
     * Example: check-ins with ids 1, 2 and 3 exist. The first call moves to 1, probes 1, 2 and 3
     * (one query each) and returns 4. The next call starts at 5. The counter never goes down, so
     * ids freed by deletes in the same session are not handed out again.
     */
    private long getNextId() {

        peakId++;

        while (getCheckInPointById(peakId) != null)
            peakId++;

        return peakId;
    }

    /**
     * Id source persisted in CommonSettings under "last_id". Example: the stored value is "41".
     * The method writes "42" and returns 42; mc still holds 41, so both parses give 42. With no
     * row it inserts "1" and returns 1. Any exception, such as a non-numeric value, gives -1.
     */
    private long getNextId_old() {

        try {
            CommonSettings mc = getCommonSettings("last_id");
            if (mc != null)
            {
                updateCommonSettings("last_id", "" + (Long.parseLong(mc.VALUE) + 1));

                return Long.parseLong(mc.VALUE) + 1;
            }
            else
            {
                insertCommonSettings("last_id", "1");
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return -1;
    }


    /**
     * Doubles single quotes so a value can sit inside a '...' literal: O'Neil becomes O''Neil.
     * Null stays null and then concatenates as the text "null". The characters % and _ are left as
     * they are, so they still act as wildcards inside LIKE patterns.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Substring match on KEY: "map" matches every key that contains "map" anywhere. Returns null
     * on error.
     */
    public List<CommonSettings> getAllCommonSettingsLike(String key) {
        try {
            return (List) sqLiteDS.getTable(CommonSettings.class).fetch("KEY like '%" + escapeSqlLiteral(key) + "%'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First row whose KEY equals the key exactly. Returns null when there is no such row or the
     * query fails.
     */
    public CommonSettings getCommonSettings(String key) {
        try {
            return (CommonSettings) sqLiteDS.getTable(CommonSettings.class).fetchOne("KEY = '" + escapeSqlLiteral(key) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Upsert. It looks the key up first, then updates VALUE if the key exists and inserts a new
     * row otherwise. Through this method, a key gets a row only when none exists yet.
     */
    public void updateCommonSettings(String key, String value) {

        if (getCommonSettings(key) != null) {
            try {
                sqLiteDS.getTable(CommonSettings.class).updateValues("KEY = '" + escapeSqlLiteral(key) + "'", "VALUE = '" + escapeSqlLiteral(value) + "'");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            insertCommonSettings(key, value);
        }

    }

    /**
     * Inserts without checking for an existing key. Use updateCommonSettings when the key may
     * already be stored.
     */
    public void insertCommonSettings(String key, String value) {

        try {
            sqLiteDS.getTable(CommonSettings.class).insert(new CommonSettings(key, value));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteCommonSettings(String key) {
        try {
            sqLiteDS.getTable(CommonSettings.class).delete("KEY = '" + escapeSqlLiteral(key) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolution order is the cached theme, then the stored "selectedTheme", then the system
     * dark-mode state. Example: nothing is stored and dark mode is on, so "DARK" is stored and
     * AppTheme.DARK is cached. A stored value must be an exact AppTheme constant name; otherwise
     * valueOf throws, and nothing here catches it.
     */
    public AppTheme getSelectedTheme() {

        if (dataCache.getSelectedAppTheme() != null)
            return dataCache.getSelectedAppTheme();

        CommonSettings commonSettings = getCommonSettings("selectedTheme");

        if (commonSettings == null || commonSettings.VALUE == null) {
            if (Tools.isSystemInDarkMode(application))
            {
                // A local CommonSettings holds the default, so valueOf below reads it without
                // querying the table again.
                commonSettings = new CommonSettings("selectedTheme", AppTheme.DARK.name());
                updateCommonSettings("selectedTheme", AppTheme.DARK.name());
            }
            else
            {
                commonSettings = new CommonSettings("selectedTheme", AppTheme.LIGHT.name());
                updateCommonSettings("selectedTheme", AppTheme.LIGHT.name());
            }
        }

        dataCache.setSelectedAppTheme(AppTheme.valueOf(commonSettings.VALUE));

        return dataCache.getSelectedAppTheme();
    }

    /**
     * Writes the cache first, so getSelectedTheme returns the new theme right away without reading
     * the database.
     */
    public void setSelectedTheme(AppTheme theme)
    {
        dataCache.setSelectedAppTheme(theme);
        updateCommonSettings("selectedTheme", theme.name());
    }

    /**
     * The numeric id is compared as a quoted literal. The same pattern is used by the other id
     * lookups below.
     */
    public Place getPlace(long id) {
        try {
            return (Place) sqLiteDS.getTable(Place.class).fetchOne("id = '" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Country getCountryByName(String name) {
        try {
            return (Country) sqLiteDS.getTable(Country.class).fetchOne("TITLE = '" + escapeSqlLiteral(name) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public Country getCountryById(long id) {
        try {
            return (Country) sqLiteDS.getTable(Country.class).fetchOne("ID = '" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Goes through CheckInPoint's static layer. getNextId relies on this returning null for an id
     * that no check-in uses.
     */
    public CheckInPoint getCheckInPointById(long id) {

        return CheckInPoint.fetchOne("ID = '" + id + "'");

    }

    /**
     * Sets versionDate to 0 in four tables, so the get...MaxVersionDate methods return 0 until
     * rows with higher values are written. The statements name their tables explicitly; the
     * Country handle only runs them.
     */
    public void resetVersionDates() {
        try {
            sqLiteDS.getTable(Country.class).rawSql("UPDATE Country SET versionDate = 0");
            sqLiteDS.getTable(Country.class).rawSql("UPDATE PEAK SET versionDate = 0");
            sqLiteDS.getTable(Country.class).rawSql("UPDATE MOUNTAINS SET versionDate = 0");
            sqLiteDS.getTable(Country.class).rawSql("UPDATE Locality SET versionDate = 0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The highest versionDate is the first row when sorted in descending order. Returns 0 when the
     * table is empty or the query fails, which is the same value it gives after resetVersionDates.
     */
    public long getCountryMaxVersionDate() {
        try {
            Country max = (Country) sqLiteDS.getTable(Country.class).fetchOne(null, "versionDate DESC");
            if (max != null) {
                return max.versionDate;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Same scheme as getCountryMaxVersionDate, applied to the Place table.
     */
    public long getPlaceMaxVersionDate() {
        try {
            Place max = (Place) sqLiteDS.getTable(Place.class).fetchOne(null, "versionDate DESC");
            if (max != null) {
                return max.versionDate;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Same scheme as getCountryMaxVersionDate, applied to the Mountains table.
     */
    public long getMountainsMaxVersionDate() {
        try {
            Mountains max = (Mountains) sqLiteDS.getTable(Mountains.class).fetchOne(null, "versionDate DESC");
            if (max != null) {
                return max.versionDate;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Same scheme as getCountryMaxVersionDate, applied to the Locality table.
     */
    public long getLocalityMaxVersionDate() {
        try {
            Locality max = (Locality) sqLiteDS.getTable(Locality.class).fetchOne(null, "versionDate DESC");
            if (max != null) {
                return max.versionDate;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public Locality getLocalityById(long id) {

        try {
            return (Locality) sqLiteDS.getTable(Locality.class).fetchOne("ID = '" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public Locality getLocalityByName(String name) {

        try {
            return (Locality) sqLiteDS.getTable(Locality.class).fetchOne("TITLE = '" + escapeSqlLiteral(name) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Picks the title of a random range in the country. An empty list makes nextInt(0) throw
     * IllegalArgumentException. A null list or null country throws NullPointerException. Both are
     * caught, and null is returned.
     */
    public String getRandomMountainsName(Country countryByName) {

        try {
            List<Mountains> pohori = getAllPohori(countryByName);
            Collections.shuffle(pohori);
            Random r = new Random();
            int mountainsIdx = r.nextInt(pohori.size());
            Mountains mountains = pohori.get(mountainsIdx);
            return mountains.title;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public Mountains getPohoriByName(String name) {

        try {
            return (Mountains) sqLiteDS.getTable(Mountains.class).fetchOne("TITLE = '" + escapeSqlLiteral(name) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public Mountains getPohoriByID(long id) {
        try {
            return (Mountains) sqLiteDS.getTable(Mountains.class).fetchOne("ID = '" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null directly for a place with no images. If getAllImages returned null, the size
     * call throws and the catch also returns null.
     */
    public Image getPlaceRandomImage(Place place) {
        try {

            List<Image> allImages = getAllImages(place);

            if (allImages.size() == 0) return null;

            Collections.shuffle(allImages);
            Random r = new Random();
            int imageIdx = r.nextInt(allImages.size());
            Image image = allImages.get(imageIdx);

            return image;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Looks an image up by its stored file name rather than by id.
     */
    public Image getPlaceImage(String fileName) {
        try {
            return (Image) sqLiteDS.getTable(Image.class).fetchOne("fileName = '" + escapeSqlLiteral(fileName) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads every place sorted by height in descending order and returns the first one's height.
     * The whole table is loaded to get this one value. Returns 0 when there are no places or the
     * query fails.
     */
    public int getMaxPlaceHeight() {

        try {
            List<Object> places = sqLiteDS.getTable(Place.class).fetch(null, "height DESC");

            if (places != null && places.size() > 0)
                return ((Place) places.get(0)).height;

        } catch (Exception e) {

            e.printStackTrace();

        }

        return 0;

    }

    /**
     * Mirror of getMaxPlaceHeight with ascending order, so the first row holds the lowest height.
     */
    public int getMinPlaceHeight() {

        try {
            List<Object> places = sqLiteDS.getTable(Place.class).fetch(null, "height ASC");

            if (places != null && places.size() > 0)
                return ((Place) places.get(0)).height;

        } catch (Exception e) {

            e.printStackTrace();

        }

        return 0;

    }

    /**
     * Random place from the filtered list. An empty result makes nextInt(0) throw, and the method
     * returns null.
     */
    public Place getRandomPlace(PlaceType placeType, Country country) {

        try {

            List<Place> places = getAllPlaces(placeType, country);
            Collections.shuffle(places);
            Random r = new Random();
            int imageIdx = r.nextInt(places.size());
            Place place = places.get(imageIdx);

            return place;

        } catch (Exception e) {

            e.printStackTrace();

        }

        return null;
    }

    /**
     * Random place title within a country. Returns null for an empty country, a null country or a
     * failed query.
     */
    public String getRandomPlaceName(Country country) {
        try {
            List<Place> vrcholekList = getAllVrcholekByCountry(country);
            Collections.shuffle(vrcholekList);
            Random r = new Random();
            int vrcholekIdx = r.nextInt(vrcholekList.size());
            Place vrcholek = vrcholekList.get(vrcholekIdx);

            return vrcholek.title;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Adds a condition only for each non-null filter, and puts AND only between conditions that
     * are present. Example: a place type X and country id 3 with no mountains give "placeType =
     * 'X' AND countryID = '3'".
     */
    public List<Place> getAllPlaces(PlaceType placeType, Country country, Mountains mountains) {

        StringBuilder sbWHERE = new StringBuilder();

        if (placeType != null) {
            sbWHERE.append("placeType = '" + placeType.name() + "'");
        }

        if (country != null) {
            if (sbWHERE.length() != 0) {
                sbWHERE.append(" AND ");
            }
            sbWHERE.append("countryID = '" + country.id + "'");
        }

        if (mountains != null) {
            if (sbWHERE.length() != 0) {
                sbWHERE.append(" AND ");
            }
            sbWHERE.append("mountainsID = '" + mountains.id + "'");
        }

        try {
            return (List) sqLiteDS.getTable(Place.class).fetch(sbWHERE.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same condition building as the three-filter overload, without the mountains filter.
     */
    public List<Place> getAllPlaces(PlaceType placeType, Country country) {

        StringBuilder sbWHERE = new StringBuilder();

        if (placeType != null) {
            sbWHERE.append("placeType = '" + placeType.name() + "'");
        }

        if (country != null) {
            if (sbWHERE.length() != 0) {
                sbWHERE.append(" AND ");
            }
            sbWHERE.append("countryID = '" + country.id + "'");
        }

        try {
            return (List) sqLiteDS.getTable(Place.class).fetch(sbWHERE.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Adds a substring match on titleNormalized and sorts by it. The search text is escaped but
     * not normalized here, so it is compared exactly as passed.
     */
    public List<Place> getAllPlacesBySearch(PlaceType placeType, Country country, String search) {

        StringBuilder sbWHERE = new StringBuilder();

        if (placeType != null) {
            sbWHERE.append("placeType = '" + placeType.name() + "'");
        }

        if (country != null) {
            if (sbWHERE.length() != 0) {
                sbWHERE.append(" AND ");
            }
            sbWHERE.append("countryID = '" + country.id + "'");
        }

        if (search != null) {
            if (sbWHERE.length() != 0) {
                sbWHERE.append(" AND ");
            }
            sbWHERE.append("titleNormalized LIKE '%" + escapeSqlLiteral(search) + "%'");
        }

        try {
            return (List) sqLiteDS.getTable(Place.class).fetch(sbWHERE.toString(), "titleNormalized ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Finds places near a route in one of three ways. With no stops and no GPX data, it searches a
     * latitude band around the route point and keeps places within 2 × maxdistance = 20000 m. With
     * GPX data but no stops, it searches boxes around sampled track points with no distance check.
     * With stops, it searches a band per stop and keeps places within 2500 m. Results are keyed by
     * place id, so a place found from several points appears once.
     */
    public List<Place> getAllNearbyPlaces(Route route) {

        // In metres, matching osmdroid's distanceToAsDouble, which the filters below compare
        // against.
        double maxdistance = 10000;

        // roughly maxdistance expressed in degrees of latitude
        double delta = 0.09043717329571146;

        HashMap<Long, Place> results = new HashMap<>();

        // The stop list takes priority over GPX data. GPX data is used only when there are no
        // stops.
        if (route.nodes == null || route.nodes.size() == 0) {
            if (route.GPXRoadData == null || route.GPXRoadData.isEmpty()) {
                StringBuilder sbWHERE = new StringBuilder();

                // Only latitude is bounded in SQL. Longitude is left to the distance check below.
                sbWHERE.append("LAT >= '" + (route.lat - delta) + "' and LAT <= '" + (route.lat + delta) + "'");

                Log.v("getAllNearbyPlaces", sbWHERE.toString());

                try {
                    List<Object> tmpResults = sqLiteDS.getTable(Place.class).fetch(sbWHERE.toString(), null);
                    if (tmpResults != null && tmpResults.size() != 0) {
                        for (Place place : (List<Place>) (List) tmpResults) {
                            // Keeps places within twice maxdistance, a radius of 20000 m, while
                            // the SQL band above spans only ±delta of latitude.
                            if (place.getGeoPoint().distanceToAsDouble(route.getGeoPoint()) < maxdistance * 2)
                                results.put(place.id, place);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                StringBuilder sbWHERE = new StringBuilder();

                // Sampling step: 100 for more than 1000 points, 50 for more than 500, 25
                // otherwise. Example: 1200 points give i = 0, 100, …, 1100, which is 12 boxes; 600
                // points give 0, 50, …, 550; 300 points give 0, 25, …, 275. Points between samples
                // add no box.
                int index = 100;

                if (route.GPXRoadData.size() > 1000)
                    index = 100;
                else if (route.GPXRoadData.size() > 500)
                    index = 50;
                else
                    index = 25;

                for (int i = 0; i < route.GPXRoadData.size(); i++) {
                    if (i == 0 || i % index == 0) {

                        GeoPoint geoPoint = route.GPXRoadData.get(i);

                        // The longitude half-width is scaled by the cosine of the latitude, so the
                        // box narrows as latitude rises. At 50° it is about 0.64 of the base
                        // value.
                        double local_delta_lon = 0.008983111749910169 * Math.cos(Math.toRadians(geoPoint.getLatitude()));

                        if (sbWHERE.length() != 0) {
                            sbWHERE.append(" OR ");
                        }
                        // Each sample adds one parenthesised latitude/longitude box. The boxes are
                        // joined with OR, so a single query returns places inside any of them.
                        sbWHERE.append("(LAT >= '" + (geoPoint.getLatitude() - delta) + "' and LAT <= '" + (geoPoint.getLatitude() + delta) + "' ");
                        sbWHERE.append(" AND LOG >= '" + (geoPoint.getLongitude() - local_delta_lon) + "' and LOG <= '" + (geoPoint.getLongitude() + local_delta_lon) + "')");
                    }
                }

                Log.v("getAllNearbyPlaces", sbWHERE.toString());
                try {
                    List<Object> tmpResults = sqLiteDS.getTable(Place.class).fetch(sbWHERE.toString(), null);
                    if (tmpResults != null && tmpResults.size() != 0) {
                        for (Place place : (List<Place>) (List) tmpResults) {
                            // Being inside a box is enough here. Unlike the other two branches,
                            // this one applies no distance filter.
                            results.put(place.id, place);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {

            // One query per stop. A long stop list therefore means as many database round trips.
            for (RouteStop routeStop : route.nodes) {

                StringBuilder sbWHERE = new StringBuilder();

                sbWHERE.append("LAT >= '" + (routeStop.lat - delta) + "' and LAT <= '" + (routeStop.lat + delta) + "'");

                try {
                    List<Object> tmpResults = sqLiteDS.getTable(Place.class).fetch(sbWHERE.toString(), null);
                    if (tmpResults != null && tmpResults.size() != 0) {
                        for (Place place : (List<Place>) (List) tmpResults) {
                            // A place already accepted for an earlier stop is skipped before its
                            // distance is computed.
                            if (!results.containsKey(place.id))
                                if (place.getGeoPoint().distanceToAsDouble(routeStop.getGeoPoint()) < 2500) {
                                    results.put(place.id, place);

                                }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        // A new list from the map values, so the order follows HashMap iteration rather than the
        // route.
        return new ArrayList<Place>(results.values());
    }

    public List<Place> getAllVrcholek() {
        try {
            return (List) sqLiteDS.getTable(Place.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The WHERE text is passed to fetch unescaped. Callers must build it as valid SQL.
     */
    public List<Place> getAllVrcholek(String WHERE) {
        try {
            return (List) sqLiteDS.getTable(Place.class).fetch(WHERE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public void insertPeak(Place place) {
        try {
            sqLiteDS.getTable(Place.class).insert(place);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertPeaks(List<Place> places) {
        try {
            sqLiteDS.getTable(Place.class).insertAll(places);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only pending rows (waitingToSend = 1) whose title and subtitle both match, so places
     * already sent with the same names are kept.
     */
    public void deletePlaceToSend(Place place) {

        try {
            sqLiteDS.getTable(Place.class).delete("TITLE = '" + escapeSqlLiteral(place.title) + "' AND SUBTITLE = '" + escapeSqlLiteral(place.subtitle) + "' AND waitingToSend = 1");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Updates the row with the place's id using every field of the object.
     */
    public void updatePeak(Place place) {

        try {
            sqLiteDS.getTable(Place.class).update("id='" + place.getId() + "'", place);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deletePeak(long id) {
        try {
            sqLiteDS.getTable(Place.class).delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * inQuery must be a comma-separated id list. For example, "3,5,9" becomes "id in (3,5,9)". It
     * is inserted unescaped.
     */
    public void deletePeaksAll(String inQuery) {
        try {
            sqLiteDS.getTable(Place.class).delete("id in (" + inQuery + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every place that belongs to the given range.
     */
    public void deleteMountainsPeaks(long mountainsID) {
        try {
            sqLiteDS.getTable(Place.class).delete("mountainsID = '" + mountainsID + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Image> getAllImages() {
        try {
            return (List) sqLiteDS.getTable(Image.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The sent flag is matched against both '0' and 'false', so either stored form counts as
     * unsent.
     */
    public List<Image> getAllImagesUnsended() {
        try {
            return (List) sqLiteDS.getTable(Image.class).fetch("sended = '0' OR sended = 'false'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All images of the place, ordered by position in descending order.
     */
    public List<Image> getAllImages(Place place) {
        try {
            return (List) sqLiteDS.getTable(Image.class).fetch("placeId = '" + place.id + "'", "position DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null user falls back to the logged user. If there is no logged user either, reading its id
     * throws, and the catch returns null. Otherwise it returns the highest-position image the user
     * has for the place.
     */
    public Image getFirstUserPlaceImage(Place place, User currentUser) {

        if (currentUser == null)
            currentUser = getLoggedUser();

        try {
            List<Object> imagesObj = sqLiteDS.getTable(Image.class).fetch("placeId = '" + place.id + "' and userId = '" + currentUser.id + "'", "position DESC");
            if (imagesObj != null && imagesObj.size() != 0) {
                return (Image) imagesObj.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same user fallback and ordering as getFirstUserPlaceImage, but returns the whole list.
     */
    public List<Image> getAllUserImages(Place place, User currentUser) {

        if (currentUser == null)
            currentUser = getLoggedUser();

        try {
            return (List) sqLiteDS.getTable(Image.class).fetch("placeId = '" + place.id + "' and userId = '" + currentUser.id + "'", "position DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every image of the user, or of the logged user when null is passed.
     */
    public List<Image> getAllImages(User currentUser) {

        if (currentUser == null)
            currentUser = getLoggedUser();

        try {
            return (List) sqLiteDS.getTable(Image.class).fetch("userId = '" + currentUser.id + "'", "position DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Image> getAllImages(User currentUser, Mountains mountains) {

        if (currentUser == null)
            currentUser = getLoggedUser();

        try {
            return (List) sqLiteDS.getTable(Image.class).fetch("userId = '" + currentUser.id + "'", "position DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void insertImage(Image image) {

        try {
            sqLiteDS.getTable(Image.class).insert(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The WHERE text is passed unescaped. Every row it matches is overwritten with this image's
     * fields.
     */
    public void updateImage(Image image, String WHERE) {

        try {
            sqLiteDS.getTable(Image.class).update(WHERE, image);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateImage(Image image) {

        try {
            sqLiteDS.getTable(Image.class).update("id='" + image.getId() + "'", image);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Matches by fileName, so a row can be updated when the object's id is not known.
     */
    public void updateImageByFileName(Image image) {

        try {
            sqLiteDS.getTable(Image.class).update("fileName='" + escapeSqlLiteral(image.fileName) + "'", image);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteImage(long id) {
        try {
            sqLiteDS.getTable(Image.class).delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by date value, so every image row that shares this date is removed.
     */
    public void deleteImage(Image image) {
        try {
            sqLiteDS.getTable(Image.class).delete("date = '" + image.date + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteImageByFileName(Image image) {
        try {
            sqLiteDS.getTable(Image.class).delete("fileName='" + escapeSqlLiteral(image.fileName) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ratings of one place, newest first.
     */
    public List<Rating> getAllRatings(Place place) {
        try {
            return (List) sqLiteDS.getTable(Rating.class).fetch("placeId = '" + place.id + "'", "date DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * inQuery is a comma-separated place id list, inserted unescaped into the IN clause.
     */
    public List<Rating> getAllPlacesRatings(String inQuery) {
        try {
            return (List) sqLiteDS.getTable(Rating.class).fetch("placeId in (" + inQuery + ")", "date DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Rating> getAllRatings(User user) {
        try {
            return (List) sqLiteDS.getTable(Rating.class).fetch("userId = '" + user.id + "'", "date DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void insertRating(Rating rating) {

        try {
            sqLiteDS.getTable(Rating.class).insert(rating);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateRating(Rating rating) {

        try {
            sqLiteDS.getTable(Rating.class).update("id='" + rating.getId() + "'", rating);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteRating(long id) {
        try {
            sqLiteDS.getTable(Rating.class).delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null for a non-null place. When no row exists or the query fails, a
     * zero-filled OverallRating for the place id is returned.
     */
    public OverallRating getOverallRating(Place place) {

        OverallRating overallRating = null;
        try {
            overallRating = (OverallRating) sqLiteDS.getTable(OverallRating.class).fetchOne("placeId = '" + place.id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (overallRating == null)
            return new OverallRating(place.id, 0L, 0L, 0L, null);
        else
            return overallRating;
    }

    /**
     * Needs a logged user. Without one, reading its id throws, and null is returned, the same as
     * when no rating exists.
     */
    public Rating getMyRating(Place place) {

        try {
            return (Rating) sqLiteDS.getTable(Rating.class).fetchOne("placeId = '" + place.id + "' and userId = '" + getLoggedUser().id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Serialises firstAscent into firstAscentString before inserting, so the stored column carries
     * it. When firstAscent is null, the existing string is stored as it is.
     */
    public void insertOverallRating(OverallRating rating) {

        if (rating.firstAscent != null)
            rating.firstAscentString = rating.firstAscent.toJsonString();

        try {
            sqLiteDS.getTable(OverallRating.class).insert(rating);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void insertOverallRatings(List<OverallRating> ratings) {

        try {
            sqLiteDS.getTable(OverallRating.class).insertAll(ratings);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same serialisation step as insertOverallRating. The row is matched by placeID, not by id.
     */
    public void updateOverallRating(OverallRating rating) {

        if (rating.firstAscent != null)
            rating.firstAscentString = rating.firstAscent.toJsonString();

        try {
            sqLiteDS.getTable(OverallRating.class).update("placeID='" + rating.placeID + "'", rating);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteOverallRating(OverallRating rating) {

        try {
            sqLiteDS.getTable(OverallRating.class).delete("placeID='" + rating.placeID + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * inQuery is a comma-separated placeID list, inserted unescaped.
     */
    public void deleteOverallRating(String inQuery) {

        try {
            sqLiteDS.getTable(OverallRating.class).delete("placeID in (" + inQuery + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses a height range of 0 to 10000, which the full overload applies as inclusive bounds.
     */
    public List<Place> getAllVrcholekByPohori(List<Mountains> mountainsList, boolean getAll) {

        return getAllVrcholekByPohori(mountainsList, getAll, 0, 10000);
    }

    /**
     * Example: ranges 4 and 7 with getAll true and the default heights give "mountainsID in
     * (-1,4,7)  and height >= '0.0' and height <= '10000.0' ", sorted by title in ascending order.
     */
    public List<Place> getAllVrcholekByPohori(List<Mountains> list, boolean getAll, float peakMinHeight, float peakMaxHeight) {

        try {

            StringBuilder sbWHERE = new StringBuilder();

            // The -1 seed keeps the IN list valid when the list is null, empty or all null:
            // "mountainsID in (-1) ".
            sbWHERE.append("mountainsID in (-1");

            if (list != null) {
                for (Mountains mountains : list) {

                    if (mountains != null) {
                        sbWHERE.append(",");
                        sbWHERE.append(mountains.id);

                    } else {
                        Log.v("getAllVrcholekByPohori", "item is null");
                    }
                }
            }

            sbWHERE.append(") ");

            // Excludes peaks the logged user has already checked in, using a subquery on
            // CheckInPoint. With no logged user this throws, and the method returns null.
            if (!getAll) {
                sbWHERE.append(" and id not in (SELECT peakID from CheckInPoint where userID='");
                sbWHERE.append(getLoggedUser().id);
                sbWHERE.append("') ");
            }

            // The float bounds are written with Java's float formatting, for example '1500.0',
            // inside quoted literals.
            sbWHERE.append(" and height >= '").append(peakMinHeight).append("' and height <= '").append(peakMaxHeight).append("' ");

            return (List) sqLiteDS.getTable(Place.class).fetch(sbWHERE.toString(), "title ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same -1 seed as the filtered overload. A null list or a null item throws, and null is
     * returned.
     */
    public List<Place> getAllVrcholekByPohori(List<Mountains> mountainsList) {
        try {

            String s = "mountainsID in (-1";

            for (Mountains mountains : mountainsList) {

                s += "," + mountains.id;

            }

            s += ")";

            return (List) sqLiteDS.getTable(Place.class).fetch(s, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Place> getAllVrcholekByPohori(Mountains mountains) {
        try {
            String s = "mountainsID = '" + mountains.id + "'";
            return (List) sqLiteDS.getTable(Place.class).fetch(s, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Counts rows without loading them. Returns 0 on error, which looks the same as an empty
     * range.
     */
    public long getCountVrcholekByPohori(Mountains mountains) {
        try {
            String s = "mountainsID = '" + mountains.id + "'";
            return (long) sqLiteDS.getTable(Place.class).getRowCount(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public List<Place> getAllVrcholekByCountry(Country country) {

        try {
            String s = "countryID = '" + country.id + "'";
            return (List) sqLiteDS.getTable(Place.class).fetch(s, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public long getCountVrcholekByCountry(Country country) {

        try {
            String s = "countryID = '" + country.id + "'";
            return (long) sqLiteDS.getTable(Place.class).getRowCount(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getCountVrcholekNavstivenByPohori(Mountains mountains) {
        return getCountVrcholekNavstivenByPohori(mountains.id);
    }

    /**
     * Counts the logged user's check-in rows whose peak belongs to the range, using a correlated
     * subquery on PEAK. Repeated check-ins of one peak each add to the count.
     */
    public long getCountVrcholekNavstivenByPohori(long mountainsID) {
        try {
            String s = "userID = '" + getLoggedUser().getId() + "' AND (SELECT count(p.id) from PEAK p where p.id = peakID and p.mountainsID = '" + mountainsID + "') > 0";
            return (long) CheckInPoint.dbObjectLayer.count(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * mountainsIDs is a comma-separated id list, inserted unescaped into the IN clause.
     */
    public long getCountVrcholekNavstivenByPohoris(String mountainsIDs) {
        try {
            String s = "userID = '" + getLoggedUser().getId() + "' AND (SELECT count(p.id) from PEAK p where p.id = peakID and p.mountainsID in (" + mountainsIDs + ")) > 0";
            return (long) CheckInPoint.dbObjectLayer.count(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Number of check-ins the logged user has at one peak. It is 0 when there are none, on error,
     * or when no user is logged in.
     */
    public long getCountVrcholekNavstiven(long vrcholekID) {
        try {
            User currUser = getLoggedUser();
            return (long) CheckInPoint.dbObjectLayer.count("userID = '" + currUser.getId() + "' and " + "peakID = '" + vrcholekID + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The logged user's check-ins, newest first.
     */
    public List<CheckInPoint> getAllVrcholekNavstiven() {
        try {
            User currUser = getLoggedUser();
            return CheckInPoint.fetch("userID = '" + currUser.getId() + "'", "date desc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exact equality on LOG and LAT as formatted doubles. Only a place stored with exactly these
     * coordinates matches.
     */
    public Place getVrcholekByPosition(LatLng latLng) {
        try {
            return (Place) sqLiteDS.getTable(Place.class).fetchOne("LOG = '" + latLng.getLongitude() + "' and LAT='" + latLng.getLatitude() + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Place getVrcholekById(long ID) {
        try {
            return (Place) sqLiteDS.getTable(Place.class).fetchOne("ID = '" + ID + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Mountains> getAllPohori() {

        try {
            return (List) sqLiteDS.getTable(Mountains.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Place> getAllPlaces() {

        try {
            return (List) sqLiteDS.getTable(Place.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exact or substring comparison on titleNormalized, depending on exactMatch. Results are
     * sorted by title in descending order.
     */
    public List<Place> getAllPlacesByName(String PlaceToTransfer, boolean exactMatch) {

        try {

            String where;
            if (exactMatch) {
                where = " titleNormalized = '" + escapeSqlLiteral(PlaceToTransfer) + "' ";
            } else {
                where = " titleNormalized LIKE '%" + escapeSqlLiteral(PlaceToTransfer) + "%' ";
            }


            return (List) sqLiteDS.getTable(Place.class).fetch(where, "title desc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The condition is logged before the query. A null country throws on the log line, and the
     * method returns null.
     */
    public List<Mountains> getAllPohori(Country country) {
        try {
            Log.v("getAllPohori", "COUNTRY_ID = '" + country.id + "'");
            return (List) sqLiteDS.getTable(Mountains.class).fetch("COUNTRY_ID = '" + country.id + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Mountains> getAllPohoriOrderByTitle(Country country) {
        try {
            return (List) sqLiteDS.getTable(Mountains.class).fetch("COUNTRY_ID = '" + country.id + "'", "title ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void insertMountains(List<Mountains> list) {
        try {
            sqLiteDS.getTable(Mountains.class).insertAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertMountains(Mountains mountains) {

        try {
            sqLiteDS.getTable(Mountains.class).insert(mountains);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateMountains(Mountains mountains) {

        try {
            sqLiteDS.getTable(Mountains.class).update("id='" + mountains.getId() + "'", mountains);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteMountains(long id) {
        try {
            sqLiteDS.getTable(Mountains.class).delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //cache

    public boolean isVrcholekNavstiven(User currUser, Place place) {

        // A null place returns false without a query.
        if (place == null) {
            return false;
        }

        return isVrcholekNavstiven(currUser, place.id);

    }

    /**
     * No user condition is applied, so unsent check-ins of every stored user are returned.
     */
    public List<CheckInPoint> getAllVrcholekNavstivenUnsended() {
        try {
            return CheckInPoint.fetch("sended = '0' or sended = 'false'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Places created locally and still waiting to be sent.
     */
    public List<Place> getAllVrcholekNewUnsended() {
        try {
            return (List) sqLiteDS.getTable(Place.class).fetch("waitingToSend = '1'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isVrcholekNavstiven(User currentUser, long vrcholekID) {

        //try to fetch from cache

        if (dataCache.isPeakVisited(vrcholekID)) {
            return true;
        }

        //else from db
        try {
            // The cache can only confirm a visit. A miss always falls through to this count, so a
            // check-in not yet cached is still found. Returns false on any error.
            return CheckInPoint.dbObjectLayer.count("userID = '" + currentUser.getId() + "' AND peakID = '" + vrcholekID + "'") != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Answers from the cache alone and returns false whenever the cache lacks the peak, even if a
     * check-in exists in the database.
     */
    public boolean isVrcholekNavstivenCache(User currentUser, long vrcholekID) {

        //try to fetch from cache

        if (dataCache.isPeakVisited(vrcholekID)) {
            return true;
        }

        return false;
    }

    /**
     * Also replaces the visited-peaks cache with this list, so calling it fills the cache that
     * isVrcholekNavstiven consults.
     */
    public List<CheckInPoint> getAllVrcholekNavstiven(User user) {
        try {
            List<CheckInPoint> list = CheckInPoint.fetch("userID = '" + user.getId() + "'", null);
            dataCache.setVisitedPeaks2(list);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds check-ins with the same date, peak and coordinates. The key of each check-in is added
     * to a comma-delimited string. When a key shows up again, deleteUserVrcholek(CheckInPoint) is
     * called for that key and one copy is inserted again.
     */
    public void getDeleteDuplCheckInPoints(User user) {

        // Also refreshes the visited-peaks cache as a side effect of the fetch.
        List<CheckInPoint> checkInPoints = getAllVrcholekNavstiven(user);

        if (checkInPoints != null) {
            String s = "";

            for (CheckInPoint checkInPoint : checkInPoints) {

                // Example key: date 1000, peak 7, log 14.5, lat 50.1 give "1000_7_14.5_50.1".
                String value = checkInPoint.date + "_" + checkInPoint.peakID + "_" + checkInPoint.log + "_" + checkInPoint.lat;


                // Wrapping each key in commas stops a key from matching inside a longer one:
                // ",100_7_…," is not found within ",1100_7_…,".
                if (s.contains("," + value + ",")) {

                    // The delete removes every row with the same peak, LOG, LAT and date, original
                    // included. A third copy of the same key repeats the delete and reinsert, so
                    // one row is left again.
                    deleteUserVrcholek(checkInPoint);
                    insertUserVrcholek(checkInPoint);

                } else {
                    s += "," + value + ",";
                }


            }
        }

    }

    /**
     * All of the logged user's check-ins at one place, ordered by date in the direction chosen by
     * desc.
     */
    public List<CheckInPoint> getAllVrcholekNavstiven(Place place, boolean desc) {

        try {
            User currUser = getLoggedUser();

            return CheckInPoint.fetch("userID = '" + currUser.getId() + "' and " + "peakID = '" + place.id + "'", desc ? "date DESC" : "date ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public CheckInPoint setVrcholekNavstiven(User user, Place place, long date, double log, double lat) {

        // The id comes from getNextId, which probes the table until it finds an unused id.
        CheckInPoint checkInPoint = new CheckInPoint(getNextId(), user, place, date, log, lat, false);

        // The peak is cached as visited before the insert. The cache reports it visited even if
        // the insert then throws.
        dataCache.getVisitedPeaks().add(place.id);

        try {
            checkInPoint.insert();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return checkInPoint;
    }

    public void insertUserVrcholek(CheckInPoint checkInPoint) {
        try {
            checkInPoint.insert();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateUserVrcholek(CheckInPoint checkInPoint) {
        try {
            checkInPoint.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteUserVrcholek(long id) {
        try {
            CheckInPoint.dbObjectLayer.delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by content rather than by id, removing every check-in identical in peak, coordinates
     * and date.
     */
    public void deleteUserVrcholek(CheckInPoint checkInPoint) {
        try {
            CheckInPoint.dbObjectLayer.delete("peakID='" + checkInPoint.peakID + "' AND LOG='" + checkInPoint.log + "' AND LAT='" + checkInPoint.lat + "' AND date='" + checkInPoint.date + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Total number of stored users, logged or not. Returns 0 on error.
     */
    public long getUsersCount() {
        try {
            return (long) sqLiteDS.getTable(User.class).getRowCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * First user whose logged flag is '1'. Returns null when nobody is logged in or the query
     * fails. Many methods here depend on this result.
     */
    public User getLoggedUser() {
        try {

            return (User) sqLiteDS.getTable(User.class).fetchOne("logged = '1'");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * No condition is passed, so the logged flag is reset without selecting a particular user.
     */
    public void logoutUser() {

        try {
            sqLiteDS.getTable(User.class).updateValues(null, "logged = '0'");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares the passwd column directly with the value supplied.
     */
    public User getUser(String userName, String pass) {
        try {

            return (User) sqLiteDS.getTable(User.class).fetchOne("userName = '" + escapeSqlLiteral(userName) + "' AND " + "passwd = '" + escapeSqlLiteral(pass) + "'");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateUser(User currUser) {

        try {
            sqLiteDS.getTable(User.class).update("id = '" + currUser.id + "'", currUser);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void insertUser(User user) {

        try {
            sqLiteDS.getTable(User.class).insert(user);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Friend getFriendById(long id) {
        try {

            return (Friend) sqLiteDS.getTable(Friend.class).fetchOne("ID = '" + id + "'");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Friend> getAllFriends() {
        try {
            return (List) sqLiteDS.getTable(Friend.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Friend> getAllFriendsConfirmed() {
        try {
            // Friends whose requestAccepted value is greater than '0'.
            return (List) sqLiteDS.getTable(Friend.class).fetch("requestAccepted > '0'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Friend getFriend(long serverKamID) {
        try {

            // SQLite accepts == as equality, so this matches the single friend with that id.
            return (Friend) sqLiteDS.getTable(Friend.class).fetchOne("id == '" + serverKamID + "'");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Friend> getAllFriendsUnConfirmed() {
        try {
            // The complement of getAllFriendsConfirmed, for rows whose requestAccepted is '0'.
            return (List) sqLiteDS.getTable(Friend.class).fetch("requestAccepted == '0'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void insertFriend(Friend friend) {

        try {
            sqLiteDS.getTable(Friend.class).insert(friend);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateFriend(Friend friend) {

        try {
            sqLiteDS.getTable(Friend.class).update("id = '" + friend.id + "'", friend);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteFriend(long friendsID) {
        try {
            sqLiteDS.getTable(Friend.class).delete("id = '" + friendsID + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums each check-in's place points, so repeat visits count again. Example: two check-ins at a
     * 10-point peak and one at a 5-point peak give 25. A check-in whose place no longer exists
     * adds nothing. Each check-in costs one place query.
     */
    public int getUserPoints(User user) {
        int points = 0;
        List<CheckInPoint> checkInPoints = null;

        checkInPoints = getAllVrcholekNavstiven(user);

        if (checkInPoints == null)
            return points;

        for (CheckInPoint checkInPoint : checkInPoints) {
            Place place = getVrcholekById(checkInPoint.peakID);

            if (place != null) {
                points += place.points;
            }

        }
        return points;
    }

    /**
     * Counts check-in rows, so a peak visited twice counts twice.
     */
    public int getUserPlacesCount(User user) {
        int placesCount = 0;
        List<CheckInPoint> checkInPoints = null;

        checkInPoints = getAllVrcholekNavstiven(user);
        placesCount = checkInPoints.size();
        return placesCount;
    }

    public List<Country> getAllCountries() {

        try {
            return (List) sqLiteDS.getTable(Country.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Country> getAllCountriesOrderByTitle() {

        try {
            // All countries sorted by title in ascending order.
            return (List) sqLiteDS.getTable(Country.class).fetch(null, "title ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Mountains> getAllMountains() {

        try {
            return (List) sqLiteDS.getTable(Mountains.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Mountains> getAllMountainsOrderByTitle() {

        try {
            return (List) sqLiteDS.getTable(Mountains.class).fetch(null, "title ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void insertCountry(Country country) {

        try {
            sqLiteDS.getTable(Country.class).insert(country);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateCountry(Country country) {

        try {
            sqLiteDS.getTable(Country.class).update("id='" + country.getId() + "'", country);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteCountry(long id) {
        try {
            sqLiteDS.getTable(Country.class).delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are lowercase table names. A later row with the same name replaces an earlier one. On
     * failure the map filled so far is returned, never null.
     */
    public HashMap<String, TableVersion> getAllTableVersionsHashMap() {

        HashMap<String, TableVersion> tableVersionHashMap = new HashMap<>();
        List<TableVersion> tableVersions = null;

        try {
            tableVersions = (List) sqLiteDS.getTable(TableVersion.class).fetch(null, null);

            for (TableVersion tableVersion : tableVersions) {
                tableVersionHashMap.put(tableVersion.tableName.toLowerCase(), tableVersion);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tableVersionHashMap;
    }

    public void deleteAllTableVersion() {
        try {
            // Removes every row, so getAllTableVersionsHashMap then returns an empty map.
            sqLiteDS.getTable(TableVersion.class).truncate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<TableVersion> getAllTableVersions() {
        try {
            return (List) sqLiteDS.getTable(TableVersion.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void insertTableVersion(TableVersion tableVersion) {

        try {
            sqLiteDS.getTable(TableVersion.class).insert(tableVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateTableVersion(TableVersion tableVersion) {

        try {
            sqLiteDS.getTable(TableVersion.class).update("id='" + tableVersion.id + "'", tableVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Random locality title. An empty or null list leads to null through the catch.
     */
    public String getRandomLocalityName() {
        try {
            List<Locality> localityList = getAllLocalities();
            Collections.shuffle(localityList);
            Random r = new Random();
            int localityIdx = r.nextInt(localityList.size());
            Locality locality = localityList.get(localityIdx);

            return locality.title;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<Locality> getAllLocalities() {

        try {
            return (List) sqLiteDS.getTable(Locality.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Locality> getAllLocalitiesOrderByTitle() {

        try {
            return (List) sqLiteDS.getTable(Locality.class).fetch(null, "title ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Locality> getAllLocalities(Country country) {

        try {
            // Localities whose COUNTRY_ID equals the country's id.
            return (List) sqLiteDS.getTable(Locality.class).fetch("COUNTRY_ID = '" + country.id + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<Locality> getAllLocalitiesOrderByTitle(Country country) {

        try {
            return (List) sqLiteDS.getTable(Locality.class).fetch("COUNTRY_ID = '" + country.id + "'", "title ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void insertLocality(Locality locality) {

        try {
            sqLiteDS.getTable(Locality.class).insert(locality);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateLocality(Locality locality) {

        try {
            sqLiteDS.getTable(Locality.class).update("id='" + locality.getId() + "'", locality);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteLocality(long id) {
        try {
            sqLiteDS.getTable(Locality.class).delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Stat> getStats(StatType statType) {
        try {
            // Stats of one type, matched by the type's code and sorted by position in ascending
            // order.
            return (List) sqLiteDS.getTable(Stat.class).fetch("type = '" + statType.code + "'", "position asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Stat> getStats() {

        try {
            return (List) sqLiteDS.getTable(Stat.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Stat getStat(long id) {

        try {
            return (Stat) sqLiteDS.getTable(Stat.class).fetchOne("id = '" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void insertStat(Stat stat) {

        try {
            sqLiteDS.getTable(Stat.class).insert(stat);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateStat(Stat stat) {

        try {
            sqLiteDS.getTable(Stat.class).update("id='" + stat.id + "'", stat);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteStat(long id) {

        try {
            sqLiteDS.getTable(Stat.class).delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteStat() {

        try {
            // Removes every stat row.
            sqLiteDS.getTable(Stat.class).truncate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public List<StatType> getStatTypes() {

        try {
            return (List) sqLiteDS.getTable(StatType.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public StatType getStatType(long id) {

        try {
            return (StatType) sqLiteDS.getTable(StatType.class).fetchOne("id = '" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void insertStatType(StatType statType) {

        try {
            sqLiteDS.getTable(StatType.class).insert(statType);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateStatType(StatType statType) {

        try {
            sqLiteDS.getTable(StatType.class).update("id='" + statType.id + "'", statType);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteStatType(long id) {

        try {
            sqLiteDS.getTable(StatType.class).delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteStatTypes() {

        try {
            // Removes every stat type row.
            sqLiteDS.getTable(StatType.class).truncate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteAllCountries() {
        try {
            sqLiteDS.getTable(Country.class).truncate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAllLocalities() {
        try {
            sqLiteDS.getTable(Locality.class).truncate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAllMountains() {
        try {
            sqLiteDS.getTable(Mountains.class).truncate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Route> getAllRoutes(String countryId) {

        try {

            return (List) sqLiteDS.getTable(Route.class).fetch("countryID = '" + escapeSqlLiteral(countryId) + "'", "title ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }

    public List<Route> getRoutes() {

        try {

            return (List) sqLiteDS.getTable(Route.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }

    public Route getRoute(long id) {
        try {

            return (Route) sqLiteDS.getTable(Route.class).fetchOne("id = '" + id + "'");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<RouteStop> getRouteStops(long routeId) {
        try {

            // routeID is compared unquoted as a number. Stops come back in ascending position
            // order.
            return (List) sqLiteDS.getTable(RouteStop.class).fetch("routeID = " + routeId, "position ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Inserts the route row, then its stops. If the route insert throws, no stops are written.
     * Null nodes store only the route.
     */
    public void insertRoute(Route route) {

        try {
            sqLiteDS.getTable(Route.class).insert(route);

            if (route.nodes != null)
                sqLiteDS.getTable(RouteStop.class).insertAll(route.nodes);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the stops: all stops of the route are deleted and the current nodes inserted. With
     * null nodes the stored stops are left untouched.
     */
    public void updateRoute(Route route) {

        try {
            sqLiteDS.getTable(Route.class).update("id='" + route.getId() + "'", route);

            if (route.nodes != null) {

                sqLiteDS.getTable(RouteStop.class).delete("routeID = '" + route.id + "'");

                sqLiteDS.getTable(RouteStop.class).insertAll(route.nodes);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the route, then its stops. If the first delete throws, the stops remain.
     */
    public void deleteRoute(long id) {

        try {
            sqLiteDS.getTable(Route.class).delete(id);
            sqLiteDS.getTable(RouteStop.class).delete("routeID = '" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The same instance this class reads and writes, so changes made through it are seen here.
     */
    public DataCache getDataCache() {
        return dataCache;
    }

    public List<Message> getAllMessages() {
        try {

            // All messages, newest first by created.
            return (List) sqLiteDS.getTable(Message.class).fetch(null, "created DESC");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void insertMessage(Message message) {

        try {
            sqLiteDS.getTable(Message.class).insert(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateMessage(Message message) {

        try {
            sqLiteDS.getTable(Message.class).update("id='" + message.id + "'", message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteMessage(long id) {
        try {
            sqLiteDS.getTable(Message.class).delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteUser(User user) {
        try {
            sqLiteDS.getTable(User.class).delete(user.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Quiz> getAllQuizResults() {

        try {
            // Needs a logged user. Without one, reading its id throws, and null is returned.
            return (List) sqLiteDS.getTable(Quiz.class).fetch("userID == '" + getLoggedUser().id + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public List<Quiz> getAllQuizResults(String date) {
        try {
            // The ordering is put inside the condition string and the order argument is null, so
            // the results come back sorted by ID in ascending order.
            return (List) sqLiteDS.getTable(Quiz.class).fetch("userID == '" + getLoggedUser().id + "' AND " + "date='" + escapeSqlLiteral(date) + "' order by ID asc", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public void insertQuiz(Quiz quiz) {

        try {
            sqLiteDS.getTable(Quiz.class).insert(quiz);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateQuiz(Quiz quiz) {

        try {
            sqLiteDS.getTable(Quiz.class).update("id = '" + quiz.id + "'", quiz);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteQuiz(long id) {
        try {
            sqLiteDS.getTable(Quiz.class).delete("id = '" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<MapMetadata> getAllDownloadedOfflineMap() {
        try {
            return (List) sqLiteDS.getTable(MapMetadata.class).fetch(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public MapMetadata getDownloadedOfflineMap(MapMetadata mapMetadata) {
        try {
            // Looks up the stored row that has the same id as the given metadata.
            return (MapMetadata) sqLiteDS.getTable(MapMetadata.class).fetchOne("ID = '" + mapMetadata.id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void insertDownloadedOfflineMap(MapMetadata mapMetadata) {
        try {
            sqLiteDS.getTable(MapMetadata.class).insert(mapMetadata);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteDownloadedOfflineMap(MapMetadata mapMetadata) {

        try {
            sqLiteDS.getTable(MapMetadata.class).delete(mapMetadata.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Place getLastNearestPlace() {
        return dataCache.getLastNearestPlace();
    }

    public void setLastNearestPlace(Place lastNearestPlace) {
        dataCache.setLastNearestPlace(lastNearestPlace);
    }

    /**
     * The cache is keyed by the user's language code and the country id. On a miss, alerts are
     * requested from WeatherUpdator, and the cache is read again after that call. If the
     * completion arrives only after this method returns, this call returns null and a later call
     * gets the cached alert.
     */
    public WeatherAlert getWeatherAlerts(Activity activity, Country country) {

        if (dataCache.getWeatherAlerts(Tools.getUserLanguageCodeCode(), "" + country.id) != null)
            return dataCache.getWeatherAlerts(Tools.getUserLanguageCodeCode(), "" + country.id);

        WeatherUpdator.getWeatherAlerts(activity, country, Tools.getUserLanguageCodeCode(), new TaskListener() {
            @Override
            public void taskMessage(Runnable task, String message) {

            }

            @Override
            public void threadComplete(Runnable Task, int id, int result, String resultMessage, String errorBody, Object extra) {

                // Only a 200 result is cached. Other results leave the cache empty, so the next
                // call requests again.
                if (result == 200) {
                    dataCache.setWeatherAlerts((WeatherAlert) extra, Tools.getUserLanguageCodeCode(), "" + country.id);
                }

            }
        });


        return dataCache.getWeatherAlerts(Tools.getUserLanguageCodeCode(), "" + country.id);
    }
}
