/*
 * Shows SettingsFragment as the whole screen by replacing android.R.id.content through the
 * framework fragment manager.
 */
package com.qualeren.TemperatureMonitoring;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
