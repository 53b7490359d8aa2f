/*
 * Tests the scanning service through StartApp and advertisements built by TTMeter. Covered are
 * turning Bluetooth on, the foreground notification, and a single name-filtered scan that stops
 * after the interval and restarts after an equal pause. Also covered are per-device storage,
 * signed decoding, short records, the alarm bounds, a changed interval, a repeated start,
 * onDestroy, and Bluetooth that is still turning on. Time moves only when a test idles the main
 * looper, so every timing step here is an idle call.
 */
package com.qualeren.TemperatureMonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.prefs.Preferences;

import ttmeter.TTMeter;

@RunWith(RobolectricTestRunner.class)
public class ScanSensyTempIntentServiceTest {

    /**
     * Advertising order decides the default names: FIRST becomes "Thermometer 1" and SECOND
     * becomes "Thermometer 2".
     */
    static final String FIRST = "A4:C1:38:00:00:01";
    static final String SECOND = "A4:C1:38:00:00:02";

    final StartApp app = new StartApp();

    /**
     * Celsius is forced before every test so the displayed values match the advertised ones.
     */
    @Before
    public void celsius() {
        Preferences.userNodeForPackage(MainActivity.class).putBoolean("showInFahrenheits", false);
    }

    /**
     * Lists the scans the app has registered with the Robolectric scanner. A size of one means
     * exactly one scan is running.
     */
    static List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        return scanner.getActiveScans();
    }

    @Test
    public void scansStoresReadingsAndShowsTheFirstThermometerOnTheMainScreen() {
        // Bluetooth is off before launch, so the assertion after launch shows that the service
        // turned it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.launch();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("SensyTemp is scanning", shadowOf(app.service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, activeScans().size());
        // The filter matches on device name, so only records carrying the "TTMeter" local name
        // reach the app.
        assertEquals("TTMeter", activeScans().get(0).scanFilters().get(0).getDeviceName());

        // Taken before advertising, so the stored date fields match this moment unless the minute
        // changes in between.
        Calendar now = Calendar.getInstance();
        app.advertise(FIRST, TTMeter.advertisement(21.5f));
        app.advertise(SECOND, TTMeter.advertisement(23.0f));

        SensyDatabaseAdapter database = new SensyDatabaseAdapter(app.activity);
        // Devices are listed as "address;name" lines in the order they were first seen.
        assertEquals(FIRST + ";Thermometer 1\n" + SECOND + ";Thermometer 2\n", database.getAllDevices());
        // The first stored row is split on spaces. Fields 3 to 11 are Celsius, Fahrenheit (21.5 →
        // 70.7), year, month counted from one, week of month, day, day of week, hour and minute.
        String[] first = database.getAllData().split("\n")[0].split(" ");
        assertEquals(Arrays.asList("21.5", "70.7", "" + now.get(Calendar.YEAR), "" + (now.get(Calendar.MONTH) + 1),
                        "" + now.get(Calendar.WEEK_OF_MONTH), "" + now.get(Calendar.DAY_OF_MONTH), "" + now.get(Calendar.DAY_OF_WEEK),
                        "" + now.get(Calendar.HOUR_OF_DAY), "" + now.get(Calendar.MINUTE)),
                Arrays.asList(first).subList(3, 12));
        assertEquals("21.5°", app.text(R.id.textview2));
        assertEquals("C", app.text(R.id.textview3));
        assertEquals(Arrays.asList(String.format("(%d, 21.5)", now.get(Calendar.HOUR_OF_DAY))), app.chartPoints());

        // scan, stop after the interval, scan again: one scan at a time
        app.idle(Duration.ofSeconds(10));
        // StartApp's default interval is 10 seconds, so after 10 seconds the scan is stopped. Ten
        // more seconds of pause start exactly one new scan.
        assertTrue(activeScans().isEmpty());
        app.idle(Duration.ofSeconds(10));
        assertEquals(1, activeScans().size());
    }

    @Test
    public void decodesSignedTemperaturesAndIgnoresShortRecords() {
        app.launch();
        // -4.5 is encoded as -45 tenths in two's complement, so this checks signed decoding.
        app.advertise(FIRST, TTMeter.advertisement(-4.5f));
        assertEquals("-4.5°", app.text(R.id.textview2));

        SensyDatabaseAdapter database = new SensyDatabaseAdapter(app.activity);
        String stored = database.getAllData();
        app.advertise(FIRST, Arrays.copyOf(TTMeter.advertisement(30f), 12)); // flags and name only
        // A record without its temperature bytes adds no row and leaves the display at -4.5°.
        assertEquals(stored, database.getAllData());
        assertEquals("-4.5°", app.text(R.id.textview2));
    }

    @Test
    public void alarmOutsideTheBoundsWhenSyncAndAlarmAreOn() {
        app.launch();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app.activity);
        // commit writes synchronously, so the next advertisement already sees perform_sync,
        // allow_alarm and the bounds 0 to 30.
        preferences.edit().putBoolean("perform_sync", true).putBoolean("allow_alarm", true)
                .putInt("key_number_low", 0).putInt("key_number_high", 30).commit();
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);

        app.advertise(FIRST, TTMeter.advertisement(21.5f));
        // 21.5 lies inside 0 to 30, so no alarm notification is posted under id 7.
        assertNull(shadowOf(notifications).getNotification(7));
        // -4.5 is below the low bound of 0.
        app.advertise(FIRST, TTMeter.advertisement(-4.5f));
        assertEquals("Tempature reached!", shadowOf(notifications).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
        // Cancelled so the next check sees only a newly posted alarm.
        notifications.cancel(7);
        // 35 is above the high bound of 30.
        app.advertise(FIRST, TTMeter.advertisement(35f));
        assertNotNull(shadowOf(notifications).getNotification(7));
        notifications.cancel(7);

        // An alarm needs both switches on. With allow_alarm off, and then perform_sync off, 35
        // posts nothing, and the final assertNull covers both cases.
        preferences.edit().putBoolean("allow_alarm", false).commit();
        app.advertise(FIRST, TTMeter.advertisement(35f));
        preferences.edit().putBoolean("allow_alarm", true).putBoolean("perform_sync", false).commit();
        app.advertise(FIRST, TTMeter.advertisement(35f));
        assertNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void changedIntervalIsTakenAtTheNextScan() {
        app.launch();
        // The new interval is 3 seconds, and the flag is raised as the settings screen would raise
        // it.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putInt("sync_interval", 3).commit();
        DataManager.scanSpeedChanged = true;

        // Twenty seconds cover the running 10-second scan plus the 10-second pause. The next scan
        // then starts, shows the toast and clears the flag.
        app.idle(Duration.ofSeconds(20)); // the running scan and the pause keep the old interval
        assertEquals(1, activeScans().size());
        assertEquals("Speed changed successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(DataManager.scanSpeedChanged);
        // Three more seconds stop the scan, which shows that the new interval is now in use.
        app.idle(Duration.ofSeconds(3));
        assertTrue(activeScans().isEmpty());
    }

    @Test
    public void aSecondStartKeepsOneScanAndStoppingTheServiceEndsIt() {
        app.launch();
        // A second start, with start id 2, must not register a second scan or disturb the timing.
        app.service.onStartCommand(new Intent(app.activity, ScanSensyTempIntentService.class), 0, 2);
        assertEquals(1, activeScans().size());
        app.idle(Duration.ofSeconds(10));
        assertTrue(activeScans().isEmpty());
        app.idle(Duration.ofSeconds(10));
        assertEquals(1, activeScans().size());

        // onDestroy stops the running scan, and 20 idle seconds show that no later cycle restarts
        // it.
        app.service.onDestroy();
        assertTrue(activeScans().isEmpty());
        app.idle(Duration.ofSeconds(20));
        assertTrue(activeScans().isEmpty());
    }

    /** Bluetooth that is still turning on when enable() returns, as a real adapter is. */
    @Implements(BluetoothAdapter.class)
    public static class TurningOnBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * enable() leaves the adapter turning on rather than on, so the service cannot scan at
         * once.
         */
        @Implementation
        protected boolean enable() {
            setState(BluetoothAdapter.STATE_TURNING_ON);
            return true;
        }
    }

    @Test
    @Config(shadows = TurningOnBluetoothAdapter.class)
    public void startedWhileBluetoothIsOffScansOnceItIsOn() {
        // With scanning not always available, a scan needs the adapter to be fully on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.launch();
        app.idle(Duration.ofSeconds(10)); // no scanner yet to stop
        // The adapter is now on, so the next 10-second cycle starts one scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        app.idle(Duration.ofSeconds(10));
        assertEquals(1, activeScans().size());
    }
}
