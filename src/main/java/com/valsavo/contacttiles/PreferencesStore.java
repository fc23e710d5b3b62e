/*
 * Wraps the default SharedPreferences in a singleton created on first use, so every component
 * reads the same values. Each put writes at once with apply, which updates memory immediately and
 * the disk in the background.
 */
package com.valsavo.contacttiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One store per process over the application's default SharedPreferences, the same file the
 * preference screens write their own switches to.
 */
public class PreferencesStore {

    private static PreferencesStore instance;
    private final SharedPreferences prefs;

    private PreferencesStore(Context context) {
        // Only the application context is kept, so the singleton never holds an activity; only the
        // first caller's context matters.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads, such as a service and the UI, cannot create two instances.
     */
    public static synchronized PreferencesStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesStore(context);
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // A new editor on every call, so several puts are several separate applies.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
