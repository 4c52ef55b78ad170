/*
 * Every helper opens the app's default SharedPreferences from the context. Writes use apply, which
 * updates memory at once and saves to disk in the background. Default values come from the
 * settings screen files plus the theme template written in code, and upgrade runs both steps.
 */
package prirelor.gmmp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import prirelor.gmmp.theme.ThemeManager;

/**
 * Reads and writes the app's settings in the default shared preferences. List settings keep
 * their numbers as strings; getStringAsInt reads them back as ints.
 */
public class Preferences
{
    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return get(context).getString(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    /** A number kept as a string (list settings); the default when it is missing or not a number. */
    public static int getStringAsInt(Context context, String key, String defaultValue) {
        return getStringAsInt(get(context), key, defaultValue);
    }

    /** getStringAsInt on given settings. */
    public static int getStringAsInt(SharedPreferences settings, String key, String defaultValue) {
        String value = settings.getString(key, defaultValue);
        try {
            // trim allows stray spaces such as " 5 ". A missing key gives defaultValue parsed, so
            // "3" gives 3.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            // Any failure, including a non-number or a non-string value stored under the key,
            // falls back to the default, which must itself parse as an int.
            return Integer.parseInt(defaultValue);
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static void putBoolean(SharedPreferences settings, String key, boolean value) {
        // Overload for callers that already hold the SharedPreferences.
        settings.edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    /**
     * SharedPreferences holds listeners weakly, so callers must keep their own reference for the
     * listener to stay registered.
     */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        get(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        get(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** The settings screens' files, whose defaults setDefaultValues writes. */
    private static final int[] PREFERENCE_FILES = {
        0x7f060001, 0x7f060002, 0x7f060003, 0x7f060004, 0x7f060005,
        0x7f060006, 0x7f060007, 0x7f060008, 0x7f060009, 0x7f06000a
    };

    /**
     * Writes the default of every setting the settings screens declare and that is not set yet.
     * readAgain reads the files again even when that was done before.
     */
    public static void setDefaultValues(Context context, boolean readAgain) {
        // The platform marks the defaults set after the first file: the others are read with it.
        boolean read = readAgain || !context.getSharedPreferences(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES,
                Context.MODE_PRIVATE).getBoolean(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, false);
        for (int file : PREFERENCE_FILES) {
            // With read true, every file is parsed again on each call, and only keys without a
            // value receive defaults.
            PreferenceManager.setDefaultValues(context, file, read);
        }
    }

    /** Writes the defaults no settings file holds: the theme template. */
    public static void initializeDefaults(Context context) {
        // Uses contains rather than reading a default, so a template the user has set, even an
        // empty one, is kept.
        if (!get(context).contains("ui_theme_template")) {
            putString(context, "ui_theme_template", ThemeManager.DEFAULT_TEMPLATE);
        }
    }

    /** After an update from oldVersion: the settings new since then get their defaults. */
    public static void upgrade(Context context, int oldVersion) {
        Logger.info("Preferences", "upgrade from " + oldVersion);
        // The same steps run for any oldVersion; forcing a re-read lets the files give defaults to
        // newly added keys.
        setDefaultValues(context, true);
        initializeDefaults(context);
    }
}
