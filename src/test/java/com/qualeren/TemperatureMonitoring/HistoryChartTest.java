/*
 * Runs one chart scenario for each position of the main screen's period spinner: Hour, Day, Week,
 * Month and Year. Each run stores an old reading exactly one period back, then advertises fresh
 * readings from two thermometers. It checks the chart point and the spinner label for the current
 * period, then again after the back arrow, and once more after the forward arrow.
 */
package com.qualeren.TemperatureMonitoring;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import ttmeter.TTMeter;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class HistoryChartTest {

    /**
     * The name pattern "{1}" names each run by its label, so a failing run shows as "Week" rather
     * than as an index.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> periods() {
        // Each row holds: the spinner position given to setSelection, the label expected at that
        // position, the date pattern of the label, the Calendar field and amount that make one
        // period, and the field whose value is the point's x. For example, Week steps 7 days on
        // DAY_OF_MONTH and plots at DAY_OF_WEEK.
        return Arrays.asList(new Object[][]{
                {0, "Hour", "yyyy-MM-dd k a", Calendar.HOUR_OF_DAY, 1, Calendar.MINUTE},
                {1, "Day", "yyyy-MM-dd", Calendar.DAY_OF_MONTH, 1, Calendar.HOUR_OF_DAY},
                {2, "Week", "MMM-WW", Calendar.DAY_OF_MONTH, 7, Calendar.DAY_OF_WEEK},
                {3, "Month", "MMM", Calendar.MONTH, 1, Calendar.DAY_OF_MONTH},
                {4, "Year", "yyyy", Calendar.YEAR, 1, Calendar.MONTH}});
    }

    final int option;
    final String label;
    final SimpleDateFormat format;
    final int periodField;
    final int periodLength;
    final int placeField;
    /**
     * JUnit makes a new instance for each run, so each period launches its own app.
     */
    final StartApp app = new StartApp();

    public HistoryChartTest(int option, String label, String format, int periodField, int periodLength, int placeField) {
        this.option = option;
        this.label = label;
        this.format = new SimpleDateFormat(format);
        this.periodField = periodField;
        this.periodLength = periodLength;
        this.placeField = placeField;
    }

    /**
     * A line with exactly one point, written in the same "(x, y)" form that StartApp.chartPoints
     * uses.
     */
    List<String> point(Calendar date, float temperature) {
        // Calendar.MONTH counts from zero, so one is added. A reading in March has MONTH 2, which
        // becomes x 3.
        int place = date.get(placeField) + (placeField == Calendar.MONTH ? 1 : 0);
        return Collections.singletonList(String.format("(%d, %.1f)", place, temperature));
    }

    /**
     * Idling for zero time runs the work the click posted to the main looper before the next
     * assert.
     */
    void click(int id) {
        app.activity.findViewById(id).performClick();
        app.idle(Duration.ZERO);
    }

    @Test
    public void chartShowsTheSelectedThermometersAveragesInThePeriodAndArrowsMoveOnePeriod() {
        // Celsius is forced before launch, so the plotted averages below stay 21 and 40 rather
        // than Fahrenheit values.
        Preferences.userNodeForPackage(MainActivity.class).putBoolean("showInFahrenheits", false);
        app.launch();
        Calendar now = Calendar.getInstance();
        Calendar before = (Calendar) now.clone();
        // For Week this subtracts 7 from DAY_OF_MONTH, and Calendar rolls into the previous month
        // when needed.
        before.add(periodField, -periodLength);
        // The reading goes straight into the database under FIRST, so the previous period has data
        // without any advertising.
        new SensyDatabaseAdapter(app.activity).insertData(before.getTime(), 40f, ScanSensyTempIntentServiceTest.FIRST);
        // FIRST's two readings average to (20 + 22) / 2 = 21. SECOND's 50 must not show, because
        // only one thermometer is plotted.
        app.advertise(ScanSensyTempIntentServiceTest.FIRST, TTMeter.advertisement(20f));
        app.advertise(ScanSensyTempIntentServiceTest.FIRST, TTMeter.advertisement(22f));
        app.advertise(ScanSensyTempIntentServiceTest.SECOND, TTMeter.advertisement(50f));

        Spinner spinner = app.activity.findViewById(R.id.spinner);
        spinner.setSelection(option);
        app.idle(Duration.ZERO);
        assertEquals(point(now, 21f), app.chartPoints());
        assertEquals(label + " (" + format.format(now.getTime()) + ")", spinner.getSelectedItem());

        // The back arrow moves one period earlier, so the chart holds only the 40° reading and the
        // label shows the earlier date.
        click(R.id.imageView4);
        assertEquals(point(before, 40f), app.chartPoints());
        assertEquals(label + " (" + format.format(before.getTime()) + ")", spinner.getSelectedItem());

        // The forward arrow returns to the current period and its average.
        click(R.id.imageView5);
        assertEquals(point(now, 21f), app.chartPoints());
    }
}
