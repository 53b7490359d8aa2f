/*
 * Lists the devices stored in the database and lets the user pick one. getAllDevices returns one
 * device per line as address;name, which onCreate splits into two parallel lists kept at the same
 * index. A tap writes the chosen name and address to the default shared preferences and finishes
 * with RESULT_OK, so the caller reads the choice from preferences, not from the result intent.
 */
package com.qualeren.TemperatureMonitoring;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceLIst extends AppCompatActivity {

    private final List<String> knownDeviceName = new ArrayList<>();
    private final List<String> knownDeviceAddress = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String dev = new SensyDatabaseAdapter(this).getAllDevices();

        // With no stored devices, both lists stay empty and so does the shown list.
        if (dev != null && !dev.isEmpty()) {
            for (String part : dev.split("\n")) {
                String[] names = part.split(";");
                knownDeviceAddress.add(names[0]); //add the address
                knownDeviceName.add(names[1]); //add the name
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, knownDeviceName));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes both lists because the adapter shows knownDeviceName in the
                // same order as knownDeviceAddress.
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                shared.edit()
                        .putString("Selected_device_Name", knownDeviceName.get(position))
                        .putString("Selected_device_address", knownDeviceAddress.get(position))
                        .apply();
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(list);
    }
}
