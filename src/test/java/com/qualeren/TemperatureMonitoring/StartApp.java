package com.qualeren.TemperatureMonitoring;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import ttmeter.TTMeter;

/**
 * The start of the app under Robolectric, its Android host here: does the host's part and no more.
 * It launches MainActivity as the launcher does, creates and starts the service that MainActivity
 * asked for, lets the TTMeter stand-in advertise the temperatures given in -Dtemperatures (one each
 * scan interval) and prints what the main screen shows. Run by the README's start command only;
 * the tests start the app through launch().
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Set by launch(). service stays null when MainActivity requested no service.
     */
    ActivityController<MainActivity> main;
    MainActivity activity;
    ScanSensyTempIntentService service;

    void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = main.get();
        // Only the service MainActivity asked for is started, with startId 1, as the host would
        // start it.
        Intent request = shadowOf(activity).getNextStartedService();
        // null when MainActivity found the service already running.
        if (request != null) {
            service = Robolectric.buildService(ScanSensyTempIntentService.class, request).create().startCommand(0, 1).get();
        }
    }

    /** The host reports the scanning service as running, as it does once the service has started. */
    void serviceIsRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, ScanSensyTempIntentService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    /** The TTMeter stand-in advertises; the app's main thread then handles what it got. */
    void advertise(String address, byte[] scanRecord) {
        TTMeter.advertise(address, scanRecord);
        // Scan results are handled on the main looper, so it is run before anything is read from
        // the screen.
        idle(Duration.ZERO);
    }

    void idle(Duration duration) {
        // Advances the looper's clock and runs every task due within the duration, including
        // scheduled scan stops and starts.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    List<String> chartPoints() {
        List<String> points = new ArrayList<>();
        // Points of the first line: x rounded to a whole number, y to one decimal.
        for (PointValue point : ((LineChartView) activity.findViewById(R.id.graph)).getLineChartData().getLines().get(0).getValues()) {
            points.add(String.format("(%.0f, %.1f)", point.getX(), point.getY()));
        }
        return points;
    }

    @Test
    public void start() {
        launch();
        // 10 when unset, the interval the scanning tests see.
        int interval = PreferenceManager.getDefaultSharedPreferences(activity).getInt("sync_interval", 10);
        // Comma-separated temperatures; one reading of 21.5 by default.
        for (String temperature : System.getProperty("temperatures", "21.5").split(",")) {
            advertise(System.getProperty("address", "A4:C1:38:00:00:01"), TTMeter.advertisement(Float.parseFloat(temperature)));
            // With the default interval, 20 s per reading.
            idle(Duration.ofSeconds(2L * interval)); // the scan stops after the interval and starts again after another
        }
        System.out.println("Device:      " + text(R.id.selectedDevice));
        System.out.println("Temperature: " + text(R.id.textview2) + " " + text(R.id.textview3));
        System.out.println("Period:      " + ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        System.out.println("Chart:       " + chartPoints());
    }
}
