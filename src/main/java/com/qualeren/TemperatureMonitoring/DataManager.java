package com.qualeren.TemperatureMonitoring;

import android.content.SharedPreferences;

public class DataManager {

    /**
     * Set when the scan interval changes in the settings;
     * the scanning service takes the new interval at its next scan.
     */
    public static boolean scanSpeedChanged = false;

    private static final String KEY_ID = "ID";

    private static SharedPreferences preferences;

    public DataManager(SharedPreferences preferences) {
        DataManager.preferences = preferences;
    }

    /**
     * Returns a number that grows by one each call, kept in the preferences.
     */
    public static int getID() {
        int id = preferences.getInt(KEY_ID, 0) + 1;
        preferences.edit().putInt(KEY_ID, id).apply();
        return id;
    }
}
