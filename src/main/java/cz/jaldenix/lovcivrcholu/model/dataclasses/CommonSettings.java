/*
 * Stores app settings as string key and value rows in the "CommonSettings" table and offers static
 * helpers that go through LovciVrcholu.getDatabaseHelper(). Each keyed write first looks the key
 * up, then updates the row if one exists and inserts one if not, so a key should have only one
 * row. Numbers and booleans are stored as their string form and read back by the typed getters,
 * which parse the text. The constants hold the key strings the rest of the program passes to these
 * helpers.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;

@SuppressWarnings("UnusedDeclaration")
@TableClassAnnotation(
        processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS,
        tableName = "CommonSettings")
public class CommonSettings {

    /**
     * Auto-increment primary key; the helpers here find rows by KEY, never by id.
     */
    @ColumnAnnotation(
            columnName = "ID",
            dataType = ColumnAnnotation.DataType.INTEGER,
            modificators = {ColumnAnnotation.MODIFICATORS.PRIMARY_KEY, ColumnAnnotation.MODIFICATORS.AUTO_INCREMENT})
    public int id;

    @ColumnAnnotation(
            columnName = "KEY",
            dataType = ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String KEY;

    @ColumnAnnotation(
            columnName = "VALUE",
            dataType = ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String VALUE;

    public CommonSettings()
    {}

    public CommonSettings(String KEY, String VALUE)
    {
        this.KEY = KEY;
        this.VALUE = VALUE;
    }

    /**
     * Boolean.parseBoolean returns true only for "true", ignoring case; null or any other text,
     * such as "1", reads as false.
     */
    public boolean getBooleanValue()
    {
        return Boolean.parseBoolean(this.VALUE);

    }

    /**
     * Long.parseLong throws on null or non-integer text. For example, a value written by the
     * double overload as 2.0 is stored as "2.0", and reading it here throws NumberFormatException.
     */
    public long getLongValue()
    {
        return Long.parseLong(this.VALUE);

    }

    /**
     * Double.parseDouble throws NullPointerException on null and NumberFormatException on
     * non-numeric text; integer text such as "15" reads as 15.0.
     */
    public double getDoubleValue()
    {
        return Double.parseDouble(this.VALUE);

    }


    @Override
    public String toString() {
        return "CommonSettings{" +
                "id=" + id +
                ", KEY='" + KEY + '\'' +
                ", VALUE='" + VALUE + '\'' +
                '}';
    }

    //************** STATIC STRINGS

    public static final String LAST_FULL_UPDATE = "lastFullUpdate";
    /**
     * These strings are the stored KEY values, so changing one means rows already saved under the
     * old key are no longer found.
     */
    public static final String LAST_SMALL_UPDATE = "lastSmallUpdate";
    public static final String LAST_LOGIN = "last_login";
    public static final String LAST_ID = "last_id";
    public static final String FIRST_RUN = "first_run";
    public static final String FIRST_CHECK = "first_check";
    public static final String LAST_FIREBASE_TOKEN = "lastFirebaseToken";
    public static final String LAST_MAP_ZOOM = "last_map_zoom";
    public static final String LAST_MAP_LAT = "last_map_lat";
    public static final String LAST_MAP_LOG = "last_map_log";
    public static final String OFFLINE_MODE = "offline_mode";
    public static final String IGNORE_NETWORK_SATE = "ignoreNetworkStatus";
    public static final String NOTIFY_NEAR_PEAK = "notifyNearPeak";
    public static final String READ_PHONE_STATE_DATE = "rpsd";
    public static final String EXPERIMENTAL_FUNCTION = "experimental_functions";
    public static final String SELECTED_MOUNTAINS_TO_DOWNLOAD = "SELECTED_MOUNTAINS_TO_DOWNLOAD";
    public static final String FILTER_VISITED = "cb_visited";
    public static final String FILTER_SELECTED_COUNTRIES = "tv_countries";
    public static final String FILTER_SELECTED_MOUNTAINS = "tv_mountains";
    public static final String SEARCH_ONLY_PEAKS = "search_only_peaks";
    public static final String SEARCH_OUTSIDE_COUNTRY = "search_outside_country";
    public static final String MAP_SOURCE = "map_source";
    public static final String GUIDE_SHOWN = "guideShown";
    public static final String SELECTED_THEME = "selectedTheme";
    public static final String TILE_ZOOM_MODE= "tile_zoom_mode";

    //************** UTILS

    public static void updateCommonSettings(String key, float value)
    {
        // The value is turned into text by string concatenation, so 0.5f is stored as "0.5"; the
        // lookup decides whether to update or insert.
        CommonSettings commonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(key);

        if (commonSettings != null)
            LovciVrcholu.getDatabaseHelper().updateCommonSettings(key, "" + value);
        else
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(key, "" + value);
    }

    public static void updateCommonSettings(String key, double value)
    {
        // Concatenation writes a double such as 14 as "14.0", which getCommonSettingsDouble can
        // read but getCommonSettingsLong cannot.
        CommonSettings commonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(key);

        if (commonSettings != null)
            LovciVrcholu.getDatabaseHelper().updateCommonSettings(key, "" + value);
        else
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(key, "" + value);
    }

    public static void updateCommonSettings(String key, int value)
    {
        // An int such as 7 is stored as "7", which both getCommonSettingsLong and
        // getCommonSettingsDouble can read.
        CommonSettings commonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(key);

        if (commonSettings != null)
            LovciVrcholu.getDatabaseHelper().updateCommonSettings(key, "" + value);
        else
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(key, "" + value);
    }

    public static void updateCommonSettings(String key, boolean value)
    {
        // Stored as "true" or "false", which getBooleanValue reads back exactly.
        CommonSettings commonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(key);

        if (commonSettings != null)
            LovciVrcholu.getDatabaseHelper().updateCommonSettings(key, "" + value);
        else
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(key, "" + value);
    }

    public static void updateCommonSettings(String key, String value)
    {
        // The string is passed on unchanged, including a null value.
        CommonSettings commonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(key);

        if (commonSettings != null)
            LovciVrcholu.getDatabaseHelper().updateCommonSettings(key, value);
        else
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(key, value);
    }

    public static void updateCommonSettings(CommonSettings commonSettings)
    {
        // Writes by the object's KEY with no lookup first, unlike the keyed overloads; the
        // object's id is ignored.
        LovciVrcholu.getDatabaseHelper().updateCommonSettings(commonSettings.KEY, commonSettings.VALUE);
    }

    public static void insertCommonSettings(CommonSettings commonSettings)
    {
        // Inserts with no lookup first, so the caller must know the key has no row yet, or a
        // second row with the same KEY may result.
        LovciVrcholu.getDatabaseHelper().insertCommonSettings(commonSettings.KEY, commonSettings.VALUE);
    }

    public static boolean getCommonSettingsBoolean(String key)
    {
        // Stays false when the database helper is null or the key has no row.
        boolean returnValue = false;

        if (LovciVrcholu.getDatabaseHelper() != null) {

            CommonSettings setting = LovciVrcholu.getDatabaseHelper().getCommonSettings(key);

            if (setting == null)
                returnValue = false;
            else
                returnValue = setting.getBooleanValue();
        }

        return returnValue;
    }

    public static String getCommonSettingsString(String key)
    {
        CommonSettings setting = LovciVrcholu.getDatabaseHelper().getCommonSettings(key);

        // A missing key returns null, while an existing row returns its VALUE, which may be any
        // stored text.
        if (setting == null)
            return null;

        return setting.VALUE;
    }

    public static void putCommonSettingsString(String key, String value) {
        // Uses the String overload, so it updates the row if the key exists and inserts one
        // otherwise.
        CommonSettings.updateCommonSettings(key, value);
    }

    public static long getCommonSettingsLong(String key)
    {
        CommonSettings setting = LovciVrcholu.getDatabaseHelper().getCommonSettings(key);

        // A missing key reads as 0, which cannot be told apart from a stored "0".
        if (setting == null)
            return 0;

        return setting.getLongValue();
    }

    public static double getCommonSettingsDouble(String key)
    {
        CommonSettings setting = LovciVrcholu.getDatabaseHelper().getCommonSettings(key);

        // A missing key reads as 0.0.
        if (setting == null)
            return 0;

        return setting.getDoubleValue();
    }

    public static void deleteCommonSettings(String key) {
        // Removes the rows for this key; a later read then returns the defaults above.
        LovciVrcholu.getDatabaseHelper().deleteCommonSettings(key);
    }

    public static boolean isOfflineModeOn()
    {
        // Without a database helper this reports offline mode as on, but a helper with no row for
        // the key reports it as off.
        if (LovciVrcholu.getDatabaseHelper() != null) {

            CommonSettings commonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(OFFLINE_MODE);

            return commonSettings != null && commonSettings.getBooleanValue();
        }

        return true;
    }

    public static boolean isTileZoomModeOn()
    {

            // A missing row reads as off.
            CommonSettings commonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(TILE_ZOOM_MODE);

            return commonSettings != null && commonSettings.getBooleanValue();

    }

    public static boolean isExperimentalOn()
    {

        // A missing row reads as off; only a stored "true", in any case, turns it on.
        CommonSettings commonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(EXPERIMENTAL_FUNCTION);

        return commonSettings != null && commonSettings.getBooleanValue();

    }



}
