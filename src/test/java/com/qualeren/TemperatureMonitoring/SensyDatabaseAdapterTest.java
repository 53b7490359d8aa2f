/*
 * Exercises SensyDatabaseAdapter's device table directly. updateDeviceName adds an unknown
 * address, and an empty name gets a default name. Alarms append in "value+type/" form, and delete
 * calls remove one device or all of them.
 */
package com.qualeren.TemperatureMonitoring;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensyDatabaseAdapterTest {

    @Test
    public void deviceCallsRenameDeleteAndKeepAlarms() {
        Context context = RuntimeEnvironment.getApplication();
        // Sets DataManager's static preferences before the adapter is used.
        new DataManager(context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE));
        SensyDatabaseAdapter database = new SensyDatabaseAdapter(context);

        assertEquals(1, database.updateDeviceName("A", "Pool")); // unknown address: added
        assertEquals(1, database.updateDeviceName("B", ""));
        assertEquals("Thermometer 1", database.getDeviceName("B"));
        database.updateDeviceName("B", "");
        // A second empty rename gives a different default name from the first.
        assertEquals("My Hot Tub 2", database.getDeviceName("B"));
        assertEquals("Pool", database.getDeviceName("A"));

        database.addDeviceAlarm("A", 30, 'H');
        database.addDeviceAlarm("A", -2, 'L');
        // Alarms are kept in the order they were added, each one ended by "/".
        assertEquals("30+H/-2+L/", database.getDeviceAlarms("A"));

        database.DeleteDevice("A");
        // A deleted address reads back as an empty name.
        assertEquals("", database.getDeviceName("A"));
        assertEquals("B;My Hot Tub 2\n", database.getAllDevices());
        database.DeleteAllDevice();
        assertEquals("", database.getAllDevices());
    }
}
