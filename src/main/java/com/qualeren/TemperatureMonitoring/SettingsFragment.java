/*
 * Shows the app's preference screen and keeps the high and low temperature limits in order. Each
 * limit's summary shows its stored value. When a change would put high below low, the value just
 * changed is reset to lie 5 beyond the other limit, and an error dialog is shown. A change to the
 * sync interval only sets a flag on DataManager. The listener is registered in onResume and
 * removed in onPause, so it reacts only while the fragment is resumed.
 */
package com.qualeren.TemperatureMonitoring;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Summaries show the stored integers, falling back to 1 for high and 0 for low when
        // nothing is stored yet.
        Preference preference = findPreference("key_number_high");
        preference.setSummary(Integer.toString(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("key_number_high", 1)));
        preference = findPreference("key_number_low");
        preference.setSummary(Integer.toString(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("key_number_low", 0)));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("key_number_low")) {
            Preference connectionPref = findPreference(key);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Example: with high at 30, setting low to 35 gives low = 30 − 5 = 25. The commit
            // triggers this listener again for the same key, and since 30 ≥ 25 that second pass
            // only refreshes the summary.
            if (prefs.getInt("key_number_high", 5) < prefs.getInt("key_number_low", 0)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("key_number_low", prefs.getInt("key_number_high", 0) - 5);
                editor.commit();
                new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("Highest tempature can't be lower then lowest")
                        .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            // The value is read after any correction, so the summary shows what is actually
            // stored.
            connectionPref.setSummary(Integer.toString(prefs.getInt(key, 0)));
        }
        if (key.equals("key_number_high")) {
            Preference connectionPref = findPreference(key);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (prefs.getInt("key_number_high", 5) < prefs.getInt("key_number_low", 0)) {
                SharedPreferences.Editor editor = prefs.edit();
                // Example: with low at 20, setting high to 10 gives high = 20 + 5 = 25.
                editor.putInt("key_number_high", prefs.getInt("key_number_low", 0) + 5);
                editor.commit();
                new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("Highest tempature can't be lower then lowest")
                        .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            connectionPref.setSummary(Integer.toString(prefs.getInt(key, 0)));
        }
        if (key.equals("sync_interval")) {
            // Only the flag is set here; the new interval value itself stays in the preferences.
            DataManager.scanSpeedChanged = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the listener is registered once and stops
        // firing while the fragment is paused.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
