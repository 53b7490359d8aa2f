/*
 * Checks three behaviours of the main screen. Launch starts the scanning service only when the
 * host does not already report it running. The permission check shows the denied dialog until the
 * six permissions below are granted. Tapping the temperature switches both the reading and the
 * chart between Celsius and Fahrenheit, and the choice survives recreating the screen.
 */
package com.qualeren.TemperatureMonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.prefs.Preferences;

import ttmeter.TTMeter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final StartApp app = new StartApp();

    @Test
    public void startOpensTheMainScreenAndStartsTheScanningServiceOnce() {
        app.launch();
        assertNotNull(app.activity.findViewById(R.id.graph));
        assertNotNull(app.service);

        // Once the ActivityManager reports the service, a second launch requests no start, so
        // StartApp leaves its service null.
        app.serviceIsRunning();
        StartApp again = new StartApp();
        again.launch();
        assertNull(again.service);
    }

    @Test
    public void missingPermissionsAreReportedDeniedAndGrantedOnesAreNot() {
        app.launch();
        assertFalse(PermissionClass.checkIfAlreadyhavePermission(app.activity));
        assertEquals("Please allow all the permission for better experience of the app.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The dialog from the first launch is cleared, so the final assertNull sees only the
        // second launch.
        ShadowAlertDialog.reset();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.READ_PHONE_STATE);
        // A fresh launch is needed because the permission check runs when the screen starts.
        StartApp granted = new StartApp();
        granted.launch();
        assertTrue(PermissionClass.checkIfAlreadyhavePermission(granted.activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tappingTheTemperatureSwitchesBetweenCelsiusAndFahrenheitAndIsRemembered() {
        // Starting from Celsius makes the first tap switch to Fahrenheit.
        Preferences.userNodeForPackage(MainActivity.class).putBoolean("showInFahrenheits", false);
        app.launch();
        app.advertise(ScanSensyTempIntentServiceTest.FIRST, TTMeter.advertisement(21.5f));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        app.activity.findViewById(R.id.textview2).performClick();
        // 21.5 × 9 / 5 + 32 = 70.7, shown as the value plus the unit view.
        assertEquals("70.7° F", app.text(R.id.textview2) + " " + app.text(R.id.textview3));
        // The chart point sits at the current hour and is converted as well.
        assertEquals(Collections.singletonList(String.format("(%d, 70.7)", hour)), app.chartPoints());

        // Recreate builds a new activity, so the field is reassigned for text(). A reading is
        // advertised again so the new screen has something to show.
        app.main.recreate();
        app.activity = app.main.get();
        app.advertise(ScanSensyTempIntentServiceTest.FIRST, TTMeter.advertisement(21.5f));
        assertEquals("70.7° F", app.text(R.id.textview2) + " " + app.text(R.id.textview3));

        // A second tap returns both views to Celsius.
        app.activity.findViewById(R.id.textview2).performClick();
        assertEquals("21.5° C", app.text(R.id.textview2) + " " + app.text(R.id.textview3));
        assertEquals(Collections.singletonList(String.format("(%d, 21.5)", hour)), app.chartPoints());
    }
}
