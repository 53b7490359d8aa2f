package com.qualeren.TemperatureMonitoring;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import ttmeter.TTMeter;

/**
 * The start of the app under Robolectric, its Android host here: does the host's part and no more.
 * It launches MainActivity as the launcher does, creates and starts the service that MainActivity
 * asked for, lets the TTMeter stand-in advertise the temperatures given in -Dtemperatures (one each
 * scan interval) and prints what the main screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(ScanSensyTempIntentService.class, service).create().startCommand(0, 1);

        int interval = PreferenceManager.getDefaultSharedPreferences(activity).getInt("sync_interval", 10);
        for (String temperature : System.getProperty("temperatures", "21.5").split(",")) {
            TTMeter.advertise(System.getProperty("address", "A4:C1:38:00:00:01"), Float.parseFloat(temperature.trim()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2L * interval)); // scan stops, then starts again
        }

        System.out.println("Device:      " + ((TextView) activity.findViewById(R.id.selectedDevice)).getText());
        System.out.println("Temperature: " + ((TextView) activity.findViewById(R.id.textview2)).getText()
                + " " + ((TextView) activity.findViewById(R.id.textview3)).getText());
        System.out.println("Period:      " + ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        StringBuilder points = new StringBuilder();
        for (PointValue point : ((LineChartView) activity.findViewById(R.id.graph)).getLineChartData().getLines().get(0).getValues()) {
            points.append(String.format(" (%.0f, %.1f)", point.getX(), point.getY()));
        }
        System.out.println("Chart:      " + points);
    }
}
