/*
 * Shows the latest temperature from one selected sensor and a line chart of stored readings for an
 * hour, day, week, month or year window around a chosen date. On create it starts the scanning
 * service if it is not running and listens for its local "sensyTempBroadcastIntent" broadcasts;
 * each reading from the selected device updates the large text and triggers a reload from the
 * database adapter. The period spinner and the prev/next buttons change showOption and
 * selectedDate, then reloadData parses the adapter's text rows into points and reloadChart draws
 * them. Swipes open the device list or settings, and the device chosen in the list is read back in
 * onActivityResult. A Celsius/Fahrenheit flag is toggled by tapping the temperature and stored
 * through java.util.prefs.
 */
package com.qualeren.TemperatureMonitoring;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.transition.Scene;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class MainActivity extends AppCompatActivity {

// UI Elements
    ImageView nextButton;
    ImageView prevButton;
    Spinner spinner;
    ImageView arrowImage;

    /**
     * Source of chart rows and the known-device list; created in onCreate before any reload can
     * run.
     */
    SensyDatabaseAdapter sensyDatabaseAdapter;
    Calendar theTime;
    TextView temperatureView, unitView;
    private LineChartView chart;

    private Scene mMainScene;
    private Scene mSettingsScene;


    /**
     * One optional decimal digit, so 21.0 prints as "21" and 21.46 as "21.5"; used only for the
     * Celsius display.
     */
    DecimalFormat df = new DecimalFormat("#.#");

    /**
     * Last reading accepted from the selected device, replayed through manageResult when the unit
     * is toggled; starts at 20 so a toggle before any reading still has a value to show.
     */
    private float lastResult = 20;

    /**
     * java.util.prefs node keyed by this class's package, separate from the SharedPreferences read
     * in onDestroy and onActivityResult; only the unit flag lives here.
     */
    Preferences prefs = Preferences.userNodeForPackage(MainActivity.class);
    private boolean showInF;

    final String PREF_NAME = "showInFahrenheits";

    /******UI CHART START********/

    private int nameMaxLenght=20;


    /**
     * Index 0 hour, 1 day, 2 week, 3 month, 4 year; the same index drives the button, reloadData
     * and reloadChart switches and must match the label order in updateSpinner.
     */
    private int showOption= 1; //selected spinner value -> default is 1 - Day

    private int showDeviceOption= 0; //selected device

    /**
     * Anchor date of the shown period, moved by the prev/next buttons and passed to every database
     * query.
     */
    private Date selectedDate;

    /**
     * Address of the device whose readings are shown; empty means none chosen yet, and it is
     * compared against each broadcast's DeviceAddress.
     */
    private String selectedDevice = "";

    /**
     * Index into knownDeviceAddress taken as the selected device when the list is rebuilt; 0 picks
     * the first row.
     */
    private int selectedID = 0;
    /**
     * Parallel lists filled together in updateDevicesSpinner, so the same index gives a device's
     * name and address.
     */
    private List<String> knownDeviceName;
    private List<String> knownDeviceAddress;


    /******UI CHART END********/

    /******broadcasts START********/
    private TextView selectedDeviceView;

    /******BROADCASTS END********/

    /******Services START********/
    Intent serviceIntent;

    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver receiver;

    /******Services END********/

    /***** Dialer Start*****/
    private ImageView dialer;
    private int dialerWidth, dialerHeight;
    private static Matrix matrix;
    private static Bitmap imageOriginal, imageScaled;
    /****** Dialer END*****/

    // swipe tracking
    static final int MIN_DISTANCE = 150;
    /**
     * Horizontal touch positions at finger down (x1) and up (x2), compared in onTouchEvent to
     * detect a swipe.
     */
    private float x1;
    private float x2;

    /**
     * Request code checked in onActivityResult; the device list uses code 2.
     */
    public int ENABLE_BLE_REQUEST = 1;
    public static final String BLE_ON = "Bluetooth turned on!";
    public static final String BLE_ON_FAILED = "Bluetooth on failed!";

    /**
     * Views are looked up after setContentView, and the database adapter is created before
     * initShowOptionSelector wires listeners that call reloadData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);


        setContentView(R.layout.activity_main);

        PermissionClass.askForPermission(this);

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        DataManager dataManager = new DataManager(preferences);


        ViewGroup mSceneRoot = findViewById(R.id.scene_root);
        mMainScene = Scene.getSceneForLayout(mSceneRoot, R.layout.main_scene,this);
        mSettingsScene = Scene.getSceneForLayout(mSceneRoot, R.layout.settings_scene,this);

        // Skips the start when the service is already listed as running, so recreating the
        // activity does not start it again.
        if (!isMyServiceRunning()) {
            Log.d("HarM", "starting services: ");
            startScanningService();
        }

        selectedDeviceView = findViewById(R.id.selectedDevice);



        theTime = Calendar.getInstance();

        // The chart initially covers the period containing the current moment.
        selectedDate = theTime.getTime();

        sensyDatabaseAdapter = new SensyDatabaseAdapter(this);

        chart  = findViewById(R.id.graph);

        temperatureView = findViewById(R.id.textview2);

        unitView = findViewById(R.id.textview3);

        arrowImage = findViewById(R.id.imageView3);

        initShowOptionSelector();
        initDevicesSelector(this);

        // Loads the unit flag after the selectors are built; the flag is read again on every
        // reload and display.
        getPreferences();

        temperatureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flip and persist the unit first, then redraw the last reading so the display
                // switches immediately.
                showInF = !showInF;
                setPreferences(showInF);
                manageResult(lastResult,selectedDevice);
            }
        });


        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // 9999 is the default when the Temperature extra is missing; such broadcasts are
                // ignored.
                float result = intent.getFloatExtra("Temperature",9999.0f);
                String deviceID = intent.getStringExtra("DeviceAddress");

                if (result != 9999.0f)
                    manageResult(result, deviceID);

            }
        };

        // Registered with the local broadcast manager, so only broadcasts sent inside this app on
        // this action reach it.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(receiver, new IntentFilter("sensyTempBroadcastIntent"));

    }


    /**
     * Unregisters the receiver, then stops the scanning service only if "perform_sync" is false
     * (missing counts as true, keeping it running) and the destroy is not a configuration change
     * such as a rotation.
     */
    @Override
    protected void onDestroy() {

        // if sync is turn off -> kill SERVICE

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if(!sharedPref.getBoolean("perform_sync",true) && !isChangingConfigurations()) {

            stopService(new Intent(this, ScanSensyTempIntentService.class));
            showMessage("Service stoped");

        }

        super.onDestroy();
    }

    /*** SWIPE LISTENER START ****/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stores x on finger down and compares it on finger up; a move of more than 150 px counts
        // as a swipe, e.g. down at 100 and up at 300 gives 200, rightward, so the device list
        // opens, while a leftward swipe opens settings. The event is still passed to the
        // superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                float deltaX = x2 - x1;
                if (Math.abs(deltaX) > MIN_DISTANCE)
                {
                    // Left to Right swipe action
                    if (x2 > x1)
                    {

                      GoToDevices(null);

                    }
                    else
                    {
                       GoToSettings(null);
                    }

                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /*** SWIPE LISTENER END ****/

    public void GoToDevices(View v) {
        // Request code 2 makes onActivityResult read back the chosen device from shared
        // preferences.
        startActivityForResult(new Intent(this, DeviceLIst.class), 2);
    }

    private void initShowOptionSelector() {

        prevButton = findViewById(R.id.imageView4);

        nextButton = findViewById(R.id.imageView5);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // get the selected day and prev one day
                switch (showOption) {
                    case 0: //hour
                        selectedDate = DateManagementFunctions.addHours(selectedDate,-1);
                        break;
                    case 1: //day
                        selectedDate = DateManagementFunctions.addDays(selectedDate,-1);
                        break;
                    case 2: //week
                        selectedDate = DateManagementFunctions.addDays(selectedDate,-7);
                        break;
                    case 3: //month
                        selectedDate = DateManagementFunctions.addMonths(selectedDate,-1);
                        break;
                    case 4: //year
                        selectedDate = DateManagementFunctions.addMonths(selectedDate,-12);
                        break;
                }

                // Rebuilds the spinner labels so the selected entry shows the new date, then
                // reloads the chart for that period.
                updateSpinner(selectedDate, showOption);
                reloadData(selectedDate, showOption,selectedDevice);
            }
        });



        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // get the selected day and next one day
                switch (showOption) {
                    case 0: //hour
                        selectedDate = DateManagementFunctions.addHours(selectedDate,1);
                        break;
                    case 1: //day
                        selectedDate = DateManagementFunctions.addDays(selectedDate,1);
                        break;
                    case 2: //week
                        selectedDate = DateManagementFunctions.addDays(selectedDate,7);
                        break;
                    case 3: //month
                        selectedDate = DateManagementFunctions.addMonths(selectedDate,1);
                        break;
                    case 4: //year
                        selectedDate = DateManagementFunctions.addMonths(selectedDate,12);
                        break;
                }

                updateSpinner(selectedDate, showOption);
                reloadData(selectedDate, showOption,selectedDevice);
            }
        });



        spinner= findViewById(R.id.spinner);

        // Fills the labels before the listener is attached; the listener then reloads whenever a
        // period is picked.
        updateSpinner(selectedDate, showOption);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position maps straight to the period index because updateSpinner adds the
                // labels in that order.
                showOption = position; // position

                reloadData(selectedDate, showOption,selectedDevice);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showOption = 1; //default set to Day

                reloadData(selectedDate, showOption,selectedDevice);
            }
        });

    }


    /**
     * Queries the adapter for the period in the current unit, gets newline-separated "temperature
     * position" rows and turns each into a point at x = position. For "21.5 14\n22 15" it adds
     * points (14, 21.5) and (15, 22), with max 22 and low 21.5. An option outside 0 to 4 leaves
     * data null and yields an empty chart.
     */
    private void reloadData(Date date, int option, String id) {

        String data = null;

        switch (option) {
            case 0:
                data = sensyDatabaseAdapter.getHourData(date,id,showInF);
                break;
            case 1:
                data = sensyDatabaseAdapter.getDayData(date,id,showInF);
                break;
            case 2:
                data = sensyDatabaseAdapter.getWeekData(date,id,showInF);
                break;
            case 3:
                data = sensyDatabaseAdapter.getMonthData(date,id,showInF);
                break;
            case 4:
                data = sensyDatabaseAdapter.getYearData(date,id,showInF);
                break;
        }


        List<PointValue> points = new ArrayList<PointValue>();

        // Sentinels that any real reading replaces; lowValue still at 9999 afterwards means no
        // rows were parsed.
        float maxValue = -9999, lowValue = 9999;

        if (data != null && !data.isEmpty()) {

            String[] parts = data.split("\n");

            for (int i = 0; i < parts.length; i++) {
                String[] values = parts[i].split(" ");
                //values[0] - temperature
                //values[1] - position
                int placeOnChart = Integer.parseInt(values[1]);
                float temperature = Float.parseFloat(values[0]);
                points.add(new PointValue(placeOnChart, temperature));
                if (temperature > maxValue) {
                    maxValue = temperature;
                }
                if (temperature < lowValue) {
                    lowValue = temperature;
                }

            }
        }

        // With no data the y range defaults to 15 to 25, so the viewport keeps a fixed span.
        if (lowValue == 9999) {
            maxValue = 25;
            lowValue = 15;
        }

        reloadChart(points, maxValue, lowValue, option);

    }

    /**
     * Picks the x range for the period (hour 0 to 60, day 0 to 24, week 1 to 7, month 1 to 31,
     * year 1 to 12) and pads the y range by one degree on each side: max 22 and low 21.5 give a
     * viewport from 20.5 to 23.
     */
    private void reloadChart(List<PointValue> points, float maxValue, float lowValue, int  option) {

        int x_total = 60;
        int x_start = 0;

        //-> draw

        switch (option) {
            case 0:
                x_total = 60;
                x_start = 0;
                break;
            case 1:
                x_total = 24;
                x_start = 0;
                break;
            case 2:
                x_total = 7;
                x_start = 1;
                break;
            case 3:
                x_total = 31;
                x_start = 1;
                break;
            case 4:
                x_total = 12;
                x_start = 1;
                break;
        }

        //*** CHART CODE START*****

        chart.setViewportCalculationEnabled(false);
        chart.setInteractive(false);
        chart.setMaxZoom(100);
        // Outer bounds x 0 to 60 and y -50 to 200, matching the axis ranges below.
        Viewport maxViewport = new Viewport(0, 200,60, -50);
        chart.setMaximumViewport(maxViewport);
        Viewport viewport = new Viewport(x_start, maxValue + 1,x_total, lowValue - 1);
        chart.setCurrentViewport(viewport);

        Line line = new Line(points).setColor(Color.RED);
        line.setStrokeWidth(2);
        line.setPointRadius(2);

        // The last point in adapter order is shown as the current temperature; an empty list
        // leaves the text unchanged.
        if (points.size() > 0) {
            setTemperatureTextValue(points.get(points.size()-1).getY());
        }

        List<Line> lines = new ArrayList<Line>();
        lines.add(line);

        LineChartData data = new LineChartData();
        data.setLines(lines);

        // Fixed axes with a label at every unit over the same ranges as the maximum viewport;
        // auto-generation is off so these labels are kept.
        final Axis axisX = Axis.generateAxisFromRange(0,60,1).setAutoGenerated(false).setHasLines(true).setTextColor(Color.BLACK);
        final Axis axisY = Axis.generateAxisFromRange(-50,200,1).setAutoGenerated(false).setHasLines(true).setTextColor(Color.BLACK);

        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);

        chart.setLineChartData(data);
        //*** CHART CODE END*****

    }

    /**
     * Builds the five period labels from the given date ("k" is the 1 to 24 hour, "a" the AM/PM
     * marker, "WW" the week in month) and replaces the spinner adapter each call; setSelection
     * then restores the chosen period.
     */
    public void updateSpinner(Date date, int index) {


        SimpleDateFormat HH = new SimpleDateFormat("yyyy-MM-dd k a");
        SimpleDateFormat DD = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat WW = new SimpleDateFormat("MMM-WW");
        SimpleDateFormat MM = new SimpleDateFormat("MMM");
        SimpleDateFormat yyyy = new SimpleDateFormat("yyyy");


        //data for spinner

        List<String> periods = new ArrayList<>();


        periods.add("Hour ("+HH.format(date)+")");
        periods.add("Day ("+DD.format(date)+")");
        periods.add("Week ("+WW.format(date)+")");
        periods.add("Month ("+MM.format(date)+")");
        periods.add("Year ("+yyyy.format(date)+")");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, periods);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(index);

    }

    /**
     * Parses the adapter's newline-separated "address;name" rows into the parallel lists and sets
     * selectedDevice to the row at selectedID. With no rows the selection resets to none.
     */
    public void updateDevicesSpinner() {

        String dev = sensyDatabaseAdapter.getAllDevices();

        List<String> spin = new ArrayList<>();

        knownDeviceAddress = new ArrayList<>();
        knownDeviceName = new ArrayList<>();

         if (dev != null && !dev.isEmpty()) {

            String[] parts = dev.split("\n");

            for (int i = 0; i < parts.length; i++) {
                String[] names = parts[i].split(";");

                knownDeviceAddress.add(i,names[0]); //add the address
                knownDeviceName.add(i,names[1]); //add the name
                spin.add(i,names[1]); //add the name

            }

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapterDevices = new ArrayAdapter<String>(this, R.layout.spinner_item, spin);

            // Drop down layout style - list view with radio button
            dataAdapterDevices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

             showDeviceOption = selectedID;
            selectedDevice = knownDeviceAddress.get(selectedID); //either first item or device selected in Devices List

        } else {
            showDeviceOption = 0; //default set to 0
            selectedDevice = "";
        }

    }



    /**
     * When no device is selected it first rebuilds the device list so the first known device
     * becomes selected; only readings whose address matches the selection update the text, the
     * chart and lastResult.
     */
    private void manageResult(float result, String deviceID) {

        theTime = Calendar.getInstance();

        if (selectedDevice == null || selectedDevice.isEmpty())
        {
            updateDevicesSpinner();
        }

        if (deviceID.equals(selectedDevice)) { //if result from a selected device

            setTemperatureTextValue(result);
            reloadData(selectedDate, showOption, selectedDevice); //re-load selected data
            lastResult = result;

        }

    }

    /**
     * No conversion happens here; the flag picks the formatting and the unit label. Fahrenheit
     * rounds half up to one decimal through BigDecimal, so 71.25 shows "71.3", while Celsius uses
     * df.
     */
    private void setTemperatureTextValue(float result) {

        if (showInF) {
            BigDecimal value = new BigDecimal(result);
            value = value.setScale(1, RoundingMode.HALF_UP);
            Log.i("ptemp", Float.toString(result));
            temperatureView.setText(value + "\u00b0");
            unitView.setText("F");
        }
        else {

            temperatureView.setText(df.format(result) + "\u00b0");
            unitView.setText("C");
        }


    }

    private void initDevicesSelector(final Context context) {
    }


    /**
     * Short toast on the application context.
     */
    private void showMessage(CharSequence message) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getApplicationContext(), message, duration);
        toast.show();
    }

    /**
     * From API 26 a background start must go through startForegroundService, which obliges the
     * service to call startForeground soon after.
     */
    public void startScanningService() {

        serviceIntent = new Intent(this, ScanSensyTempIntentService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this,serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * Matches running services by fully qualified class name against the scanning service.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            Log.i ("info",service.service.getClassName());

            if (ScanSensyTempIntentService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Code 1 with RESULT_OK shows a success toast; code 2 (device list) reads the chosen name and
     * address from default shared preferences, keeping the current address if none is stored. Any
     * other combination, including code 1 without RESULT_OK, shows a failure toast and closes the
     * activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ENABLE_BLE_REQUEST && resultCode == RESULT_OK) {
            showMessage(BLE_ON);
        }

        else if (requestCode == 2) {
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            selectedDeviceView.setText(shared.getString("Selected_device_Name","No device Selected"));
            selectedDevice =shared.getString("Selected_device_address",selectedDevice);
        }

        else {
            showMessage(BLE_ON_FAILED);
            finish();
        }

    }

    // REGION PREFERENCES START

    private void setPreferences(boolean back) {
        // The java.util.prefs node stores the flag, so getPreferences reads it back on the next
        // start.
        prefs.putBoolean(PREF_NAME, back);
    }

    private void getPreferences() {
        // Defaults to false, which means Celsius.
        showInF = prefs.getBoolean(PREF_NAME, false);
    }


    /**
     * Plain start with no result expected, unlike GoToDevices.
     */
    public void GoToSettings(View view) {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }
}
