/*
 * Runs as a foreground service that repeatedly scans for Bluetooth LE advertisements from devices
 * named deviceName, alternating between scanning and pausing through two runnables posted on one
 * Handler. Scan results from either the Lollipop scanner or the legacy adapter callback go to
 * processResult, which stores the raw record and address in shared fields and posts FOUND_DEVICE.
 * The handler decodes a temperature from that record and hands it to manageResult, which stores it
 * in the database, may raise an alert notification, and broadcasts it locally. onCreate must run
 * first because it builds the handler and runnables; each onStartCommand reloads Bluetooth state
 * and restarts the cycle from a clean state.
 */
package com.qualeren.TemperatureMonitoring;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Service that scans for bluetooth advertising packets indefinitely until
 * stopped.
 */
public class ScanSensyTempIntentService extends Service{
        /**
         * rawScan and tmpAddress are written by the scan callbacks and read by the handler only
         * when it handles FOUND_DEVICE, so the handler always decodes whichever record was stored
         * last, not the one current when the message was sent.
         */
        public byte[] rawScan;
        public ScanCallback mscanCallback;
        public String tmpAddress;
        public String foundDevice;
        /**
         * Set by the runnables and by scanLeDevice; onStartCommand and onDestroy check it to
         * decide whether a running scan must be stopped before rescheduling or shutting down.
         */
        public boolean isScanning = false;
    /**
     * Messages are sent from the handler if a new device has
     * been found.
     */
    private static final int FOUND_DEVICE = 200;

    /**
     * Created in onCreate with the no-argument constructor, so it uses the looper of the thread
     * creating the service, and every runnable and FOUND_DEVICE message is handled on that thread.
     */
    private Handler mHandler;

    /**
     * Runnable used to start recurring bluetooth scanning
     */
    private Runnable mStartRunnable;

    /**
     * Runnable used to stop recurring bluetooth scanning
     */
    private Runnable mStopRunnable;

    /**
     * Bluetooth LeScanner to manage bluetooth scanning
     */
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Object reference to SensyTag database
     */
    private SensyDatabaseAdapter sensyDatabaseAdapter;

    /**
     * Scan filter to filter only for SensyTag
     */
    private ScanFilter filter;

    /**
     * List of filters
     */
    private List<ScanFilter> filters;

    /**
     * Settings used for LE scanning
     */
    private ScanSettings settings;

    /**
     * Hardware manager for the bluetooth adapter
     */
    private BluetoothManager mBluetoothManager;

    /**
     * Object reference to device bluetooth hardware
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Notification builder object
     */
    private Notification notification;

    /**
     * handling for time of thermometer reading
     */
    private Calendar theTime;

    /**
     * Name of device to search for
     */
    private String deviceName = "TTMeter";

    /**
     * The time set between scans
     */
    private long scanFrequencyInMs = 8000;

    /**
     * Method called from android operating system
     * upon service creation. Sets up the scanning
     * runnables, the handler and the foreground notification.
     */
    @Override
    public void onCreate(){
        // Starts a scan and schedules mStopRunnable one interval later, so with a 10 s interval
        // the radio scans for 10 s and then rests for 10 s.
        mStartRunnable = new Runnable() {
            @Override
            public void run() {

                isScanning = true;
                startBluetoothLeScan();
                mHandler.postDelayed(mStopRunnable, scanFrequencyInMs);
            }
        };

        // Stops the scan and schedules the next start after the same interval, so a full
        // scan-and-rest cycle takes twice scanFrequencyInMs.
        mStopRunnable = new Runnable() {
            @Override
            public void run() {
                stopScan();
                mHandler.postDelayed(mStartRunnable, scanFrequencyInMs);
                isScanning = false;
            }
        };
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            if (msg.what == FOUND_DEVICE) {
                // Temperature is stored little-endian in bytes 18-19, in tenths of a degree
                byte[] scan = rawScan;
                // Index 19 is read below, so records shorter than 20 bytes are ignored rather than
                // throwing.
                if (scan == null || scan.length < 20) {
                    return;
                }
                float temperature;

                int temp;
                // Java bytes are signed, so the low byte is masked to 0..255; for example a stored
                // -56 becomes 200.
                if(scan[18] < 0){
                    temp = (scan[18]&0xFF);
                }else{
                    temp = scan[18];
                }
                // The high byte keeps its sign, which lets negative readings through: bytes 200
                // and 1 give 200 + 256 = 456, or 45.6 after dividing by ten, while 200 and -1 give
                // 200 - 256 = -56, or -5.6.
                temperature = ( temp ) + ( scan[19]*256 );
                temperature = temperature/10;
                // manageResult will send the broadcast and manage the result
                manageResult(temperature,tmpAddress);
            }
            }
        };

        // Tapping the ongoing notification opens MainActivity with the StopService extra.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("StopService","StopService");
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 1, notificationIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo_notif);
        // From Android O a notification needs a channel, so a low-importance channel is created
        // before the builder uses its id; older versions use the channel-less builder.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(
                    "com.qualeren.TemperatureMonitoring.N1", "Channel One", importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            notification =new Notification.Builder(this, "com.qualeren.TemperatureMonitoring.N1")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentTitle("SensyTemp")
                    .setContentText("SensyTemp is scanning")
                    .setSmallIcon(R.drawable.logo_notif)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSubText("Go to settings to stop scanning")
                    .build();
        }else {
            notification = new Notification.Builder(this)
                    .setContentTitle("SensyTemp")
                    .setContentText("SensyTemp is scanning")
                    .setSmallIcon(R.drawable.logo_notif)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSubText("Go to settings to stop scanning")
                    .build();
        }
        // Notification id 1 is the foreground notification, separate from id 7 used for alerts.
        this.startForeground(1,notification);
    }

    /**
     * Method called from operating system
     * each startService() call. Initializes bluetooth and starts
     * the Runnable state machine. Resets the database object
     * reference.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // enable() only requests that Bluetooth be turned on and returns at once, so initBluetooth
        // can run while the adapter is still off; startBluetoothLeScan retries fetching the
        // scanner for that reason.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            initBluetooth();
        }
        else {
            bluetoothAdapter.enable();
            initBluetooth();
        }
        // A new database adapter is created on every start command and replaces the previous one.
        sensyDatabaseAdapter = new SensyDatabaseAdapter(this);
        super.onStartCommand(intent, flags, startId);
        // Clearing both pending runnables and stopping an active scan ensures repeated
        // startService calls leave exactly one scan cycle scheduled instead of stacking cycles.
        mHandler.removeCallbacks(mStartRunnable);
        mHandler.removeCallbacks(mStopRunnable);
        if (isScanning) stopScan();
        // Runs the first scan immediately on the calling thread rather than waiting a full
        // interval.
        mStartRunnable.run();
        return START_STICKY; // return start sticky to keeping the service running, wake up on new intents
    }
    @Override
    public void onDestroy() {
        // Pending runnables are removed first so no scan is restarted after the service is gone.
        mHandler.removeCallbacks(mStartRunnable);
        mHandler.removeCallbacks(mStopRunnable);
        if (isScanning) stopScan();
        super.onDestroy();
    }

    /**
     * Method used to control behavior on
     * member variables based on device
     * build version.
     */
    private void initBluetooth() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference is in seconds; the default of 10 gives 10000 ms and replaces the field's
        // initial 8000.
        scanFrequencyInMs = sharedPref.getInt("sync_interval", 10)*1000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                filters = new ArrayList<>();
                // Low-latency mode plus a name filter means only advertisements whose device name
                // equals deviceName reach the callback.
                settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                filter = new ScanFilter.Builder().setDeviceName(deviceName).build();
                filters.add(filter);
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }else {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
    }
    public void startBluetoothLeScan(){
        // Check if frequency of sensy tempature scan has been changed
        if(DataManager.scanSpeedChanged){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            scanFrequencyInMs = sharedPref.getInt("sync_interval", 10)*1000;
            DataManager.scanSpeedChanged = false;
            Toast.makeText(this,"Speed changed successfully",Toast.LENGTH_LONG).show();

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // A new callback is created for every scan; stopScan stops the one held in
                // mscanCallback, which is always the most recent.
                mscanCallback= new ScanCallback() {
                        @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                        processResult(result);
                    }
                };
                // getBluetoothLeScanner returns null while Bluetooth is off, so the scanner is
                // fetched again once the adapter may have finished turning on.
                if(mBluetoothLeScanner == null){
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                if(mBluetoothLeScanner != null){
                    mBluetoothLeScanner.startScan(filters, settings, mscanCallback);
                    isScanning = true;
                }else{
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    if(mBluetoothAdapter.isEnabled()){
                        mBluetoothLeScanner.startScan(filters, settings, mscanCallback);
                    }
                }
        }else {
            // Before Lollipop the legacy API is used; stopScan does nothing on this path, so
            // scanLeDevice's own delayed runnable is what ends each scan.
            scanLeDevice(true);
        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            processResult(device,scanRecord,rssi);
        }
    };

    // Stops scanning shortly before the next scan interval.
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The stop is scheduled 300 ms before the interval ends, so with 10000 ms the scan
            // stops after 9700 ms, ahead of the next start.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, scanFrequencyInMs-300);
            isScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            isScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mStartRunnable.run();
        }
    }

    private void stopScan(){
        // Only the Lollipop scanner is stopped here; the scanner may still be null if Bluetooth
        // never came on, hence the check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothLeScanner != null){
            mBluetoothLeScanner.stopScan(mscanCallback);
            mBluetoothLeScanner.flushPendingScanResults(mscanCallback);
        }
    }
    /**
     * The legacy path has no ScanFilter, so the device name is compared here; the null checks
     * avoid calling equals on a device that advertises no name.
     */
    private void processResult(BluetoothDevice device, byte[] scanRecord, int rssi){
        Log.i("TAG","PROCESS RESULT");
        if(device.getName() != null && device.getAddress() != null) {
        if(device.getName().equals(deviceName)) {
            rawScan = scanRecord;
            tmpAddress = device.getAddress();
            // The formatted label travels as the message object, but the handler decodes from
            // rawScan and tmpAddress rather than from this object.
            foundDevice = device.getName() + "                              " + device.getAddress() +"                              " + rssi + " dbm";
            mHandler.sendMessage(Message.obtain(null, FOUND_DEVICE, foundDevice));
            }
        }
    }
    /**
     * No name check is needed here because the ScanFilter already limits results to deviceName;
     * results without a scan record are dropped before any shared field is overwritten.
     */
    private void processResult(ScanResult result){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (result.getScanRecord() == null) {
                return;
            }
            rawScan = result.getScanRecord().getBytes();
            tmpAddress = result.getDevice().getAddress();
         foundDevice = result.getDevice().getName() + "                              " + result.getDevice().getAddress() +"                              " + result.getRssi() + " dBm";
            mHandler.sendMessage(Message.obtain(null, FOUND_DEVICE, foundDevice));
        }
    }

    /**
     * Sends broadcast for reactivity purposes to all UI
     * that listens for updates on the scanning.
     */
    private void sendBroadcast(float data,String macAddress){
        // Receivers must register for this action string and read the Temperature and
        // DeviceAddress extras; LocalBroadcastManager keeps the broadcast inside the app process.
        Intent broadcast = new Intent("sensyTempBroadcastIntent");
        broadcast.putExtra("Temperature", data);
        broadcast.putExtra("DeviceAddress", macAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
    private void soundAlarm(){

        // An alert is shown only when perform_sync is true (default false) and allow_alarm is true
        // (default true).
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScanSensyTempIntentService.this);
        boolean isTimeToSync = prefs.getBoolean("perform_sync", false);
        boolean allowAlarm = PreferenceManager.getDefaultSharedPreferences(ScanSensyTempIntentService.this).getBoolean("allow_alarm", true);
        if(!isTimeToSync) return;
        if(!allowAlarm) return;

        // Show a notification on the screen

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =  (NotificationManager) this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.logo_notif);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Alerts use a separate high-importance channel so they can interrupt, unlike the
            // low-importance scanning channel.
            NotificationChannel mChannel = new NotificationChannel(
                    "com.qualeren.TemperatureMonitoring.N2", "Channel Two", importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

            Notification.Builder notificationBuilder = new Notification.Builder(this, "com.qualeren.TemperatureMonitoring.N2")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentTitle("Tempature reached!")
                    .setContentText("The boundaries have been Reached")
                    .setSmallIcon(R.drawable.logo_notif)
                    .setLargeIcon(icon)
                    .setAutoCancel(true); // Finish when clicked
            Notification notification = notificationBuilder.build();
            // Every alert reuses id 7, so a new alert replaces the previous one instead of adding
            // another notification.
            notificationManager.notify(7, notification);
        }else{
            NotificationManager notificationManager =  (NotificationManager) this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.logo_notif);
            Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setContentTitle("Tempature reached!")
                    .setContentText("The boundaries have been Reached")
                    .setSmallIcon(R.drawable.logo_notif)
                    .setLargeIcon(icon)
                    .setAutoCancel(true); // Finish when clicked
            Notification notification = notificationBuilder.build();
            notificationManager.notify(7, notification);
        }

    }
    private void manageResult(float temp, String address) {
        // Add to database!
        Log.i("TAG","MANGE RESULT");

        // The timestamp is taken when the handler processes the reading, not when the
        // advertisement was received.
        theTime = Calendar.getInstance();
        Date date =theTime.getTime();
        insertIntoDB(date, temp,address);

        // Bounds are integer preferences with default 0 and the comparisons are strict; with low 2
        // and high 8, 8.5 triggers soundAlarm but 8.0 does not, and with both at 0 any positive
        // reading does.
        if(temp <PreferenceManager.getDefaultSharedPreferences(this).getInt("key_number_low", 0) ||
                temp > PreferenceManager.getDefaultSharedPreferences(this).getInt("key_number_high", 0)){
            // Sound the alarm!
            soundAlarm();
        }
        sensyDatabaseAdapter.getDeviceAlarms(address);

        sendBroadcast(temp,tmpAddress); // Send the tmp to UI listeners

    }

    private void insertIntoDB(Date date, float temp, String address) {
        sensyDatabaseAdapter.insertData(date, temp, address);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only through
        // startService.
        return null;
    }
}
