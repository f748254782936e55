/*
 * Every method opens the same private file named after the package and reads or writes one string
 * under the given key; all writes go through apply.
 */
package cz.jaldenix.lovcivrcholu.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in one private preferences file, outside the database: the database
 * password, the user backups and the language override.
 */
public class SharedPreferencesUtils {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_prefs", Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or null when the key is absent.
     */
    public static String getStringValue(Context context, String key) {
        return getStringValue(context, key, null);
    }

    public static String getStringValue(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void storeValue(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // later read sees the value before it reaches disk; a null value removes the key.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void deleteStringValue(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
