/*
 * Tests the screens around the main screen. A left swipe opens settings: a high bound set below
 * the low one, or a low bound set above the high one, is replaced and answered with an "Error"
 * dialog, and a new interval raises DataManager.scanSpeedChanged. Closing the main screen stops
 * the service only when perform_sync is off, and a recreate does not stop it. A right swipe opens
 * the device list with request code 2, and the thermometer picked there becomes the one shown.
 */
package com.qualeren.TemperatureMonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.prefs.Preferences;

import ttmeter.TTMeter;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndDevicesTest {

    final StartApp app = new StartApp();

    /**
     * Sends a down event at fromX and an up event at toX, both at y 100 and time 0. From 400 to
     * 100 is a left swipe; from 100 to 400 is a right swipe.
     */
    void swipe(float fromX, float toX) {
        app.activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        app.activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void swipeLeftOpensSettingsThatCorrectCrossedBoundsAndFlagANewInterval() {
        app.launch();
        swipe(400, 100);
        // The settings screen is built from the Intent the main screen started.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment fills android.R.id.content.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        ShadowAlertDialog.reset(); // the permissions dialog of the main screen

        ((EditTextPreference) fragment.findPreference("key_number_high")).setText("30");
        ((EditTextPreference) fragment.findPreference("key_number_low")).setText("10");
        // High 30 over low 10 is consistent, so no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditTextPreference) fragment.findPreference("key_number_high")).setText("4");
        // A high bound of 4 is below the low bound of 10, so the stored value and the summary
        // become 15, neither 4 nor the old 30.
        assertEquals(15, preferences.getInt("key_number_high", 0));
        assertEquals("15", fragment.findPreference("key_number_high").getSummary());
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.reset();

        ((EditTextPreference) fragment.findPreference("key_number_low")).setText("20");
        // A low bound of 20 is above the high bound of 15, so the low bound keeps 10.
        assertEquals(10, preferences.getInt("key_number_low", 0));
        assertEquals("10", fragment.findPreference("key_number_low").getSummary());
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The flag is cleared first, so the final assert proves that setting the interval raised
        // it.
        DataManager.scanSpeedChanged = false;
        ((EditTextPreference) fragment.findPreference("sync_interval")).setText("3");
        // Read back with getInt, so the interval is stored as an int.
        assertEquals(3, preferences.getInt("sync_interval", 0));
        assertTrue(DataManager.scanSpeedChanged);
    }

    @Test
    public void closingTheMainScreenStopsTheServiceOnlyWithBackgroundScanningOff() {
        app.launch();
        // With perform_sync at its default, closing the main screen stops no service.
        app.main.destroy();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        StartApp again = new StartApp();
        again.launch();
        PreferenceManager.getDefaultSharedPreferences(again.activity).edit().putBoolean("perform_sync", false).commit();
        // The old screen and its shown text are kept to check below that they stop updating.
        MainActivity rotated = again.activity;
        String shown = again.text(R.id.textview2);
        again.serviceIsRunning();
        again.main.recreate(); // a rotation keeps the service, and the old screen no longer listens
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        again.advertise(ScanSensyTempIntentServiceTest.FIRST, TTMeter.advertisement(30f));
        // A reading after the recreate leaves the old screen's text as it was.
        assertEquals(shown, ((TextView) rotated.findViewById(R.id.textview2)).getText().toString());

        again.main.destroy(); // also when this screen found the service running and did not start it
        assertEquals(ScanSensyTempIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void swipeRightOpensDevicesAndThePickedThermometerIsShown() {
        Preferences.userNodeForPackage(MainActivity.class).putBoolean("showInFahrenheits", false);
        app.launch();
        app.advertise(ScanSensyTempIntentServiceTest.FIRST, TTMeter.advertisement(21.5f));
        app.advertise(ScanSensyTempIntentServiceTest.SECOND, TTMeter.advertisement(23f));
        swipe(100, 400); // back without a pick: the first thermometer stays shown
        // A cancelled result keeps FIRST as the shown thermometer.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        app.advertise(ScanSensyTempIntentServiceTest.FIRST, TTMeter.advertisement(23.5f));
        // The display shows the mean of FIRST's readings: (21.5 + 23.5) / 2 = 22.5.
        assertEquals("22.5°", app.text(R.id.textview2));

        swipe(100, 400);
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        // The device list is requested with request code 2.
        assertEquals(2, request.requestCode);
        DeviceLIst devices = Robolectric.buildActivity(DeviceLIst.class, request.intent).setup().get();
        // The list is the only child added to the content view.
        ListView list = (ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Thermometer 2", list.getAdapter().getItem(1));
        // Position 1 is SECOND, so the list returns OK and finishes.
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        assertTrue(devices.isFinishing());

        // The result is handed back to the main screen, which shows the picked name.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Thermometer 2", app.text(R.id.selectedDevice));
        app.advertise(ScanSensyTempIntentServiceTest.FIRST, TTMeter.advertisement(30f));
        // FIRST's reading no longer changes the display.
        assertEquals("22.5°", app.text(R.id.textview2));
        app.advertise(ScanSensyTempIntentServiceTest.SECOND, TTMeter.advertisement(23f));
        // SECOND's two readings of 23 average to 23, shown without a decimal.
        assertEquals("23°", app.text(R.id.textview2));
    }
}
