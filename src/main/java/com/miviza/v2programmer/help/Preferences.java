/*
 * Wraps one private SharedPreferences file in a static instance that the rest of the app reaches
 * through getPrefs. Writes go through apply, so they show at once in memory and reach disk later.
 * A null String or Integer deletes the key instead of storing it.
 */
package com.miviza.v2programmer.help;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. V2Module calls initPreferences at start;
 * until then prefs is null.
 */
public class Preferences {

    public static Preferences prefs;

    private final SharedPreferences sharedPreferences;

    private Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences("v2programmer", Context.MODE_PRIVATE);
    }

    public static void initPreferences(Context context) {
        // Each call builds a new instance, but on the same file name, so values saved before stay
        // readable.
        prefs = new Preferences(context);
    }

    public static Preferences getPrefs() {
        return prefs;
    }

    /**
     * A null value removes the key.
     */
    public void saveValue(String key, String value) {
        if (value == null) clearValue(key);
        else sharedPreferences.edit().putString(key, value).apply();
    }

    public void saveValue(String key, Integer value) {
        // As in the String overload, null goes to clearValue, and getInt then returns the caller's
        // default.
        if (value == null) clearValue(key);
        else sharedPreferences.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void clearValue(String key) {
        sharedPreferences.edit().remove(key).apply();
    }
}
