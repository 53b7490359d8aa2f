/*
 * Stores temperature readings and per-device settings in a local SQLite database and returns them
 * as newline-separated text. insertData writes one reading with its Celsius and Fahrenheit values
 * and the calendar fields split out of its date. It first registers the device, so the address
 * gets a devices row if it has none. The period queries filter one device's readings by the
 * calendar fields of a given date and average the temperature per next-smaller unit: month, month
 * day, day, hour or minute. The nested helper owns the schema, and every method opens the database
 * through it.
 */
package com.qualeren.TemperatureMonitoring;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SensyDatabaseAdapter {
    /**
     * Opens the database on demand; every method calls getWritableDatabase on it, even methods
     * that only query.
     */
    SensyHelper helper;
    public Context context;
    /**
     * When false, the overloads without a unit flag average the Celsius column.
     */
    private static final boolean defaultMeasureInFahrenheit = false;

    public SensyDatabaseAdapter(Context context) {
        helper = new SensyHelper(context);
        this.context = context;
    }

    /**
     * Returns -1 for a null address, otherwise the result of SQLiteDatabase.insert: the new row
     * id, or -1 if the insert fails. The address is registered with an empty name first, so
     * insertDevice gives a new device its default name.
     */
    public long insertData(Date date, float temperature, String deviceAddr) {
        if(deviceAddr == null)
            return -1;
        insertDevice(deviceAddr, "");
        // The date is stored as text in this pattern, but the period queries never read it; they
        // match on the separate integer columns below.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(SensyHelper.COL_DATE, format.format(date));
        contentValues.put(SensyHelper.COL_TEMP, temperature);
        // Fahrenheit is computed at write time so queries can average either column directly; for
        // example 25.0 becomes 25 × 1.8 + 32 = 77.0.
        contentValues.put(SensyHelper.COL_TEMPF, temperature * 1.8f + 32.f);
        // These fields must come from the same DateManagementFunctions helpers that the period
        // queries use, or their equality filters will not match the stored rows.
        contentValues.put(SensyHelper.COL_YEAR, DateManagementFunctions.getYear(date));
        contentValues.put(SensyHelper.COL_MONTH, DateManagementFunctions.getMonth(date));
        contentValues.put(SensyHelper.COL_WEEK, DateManagementFunctions.getWeek(date));
        contentValues.put(SensyHelper.COL_MONTH_DAY, DateManagementFunctions.getMonthDay(date));
        contentValues.put(SensyHelper.COL_DAY, DateManagementFunctions.getDay(date));
        contentValues.put(SensyHelper.COL_HOUR, DateManagementFunctions.getHour(date));
        contentValues.put(SensyHelper.COL_MINUTE, DateManagementFunctions.getMinute(date));
        contentValues.put(SensyHelper.COL_DEVICE_ADDRESS, deviceAddr);

        long id = db.insert(SensyHelper.DATA_TABLE_NAME, null, contentValues);
        return id;
    }

    /**
     * Returns every reading of every device, one line per row with fields separated by single
     * spaces; the device address is not selected. An empty table gives an empty string.
     */
    public String getAllData() {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] columns = {
                SensyHelper.UID,
                SensyHelper.COL_DATE,
                SensyHelper.COL_TEMP,
                SensyHelper.COL_TEMPF,
                SensyHelper.COL_YEAR,
                SensyHelper.COL_MONTH,
                SensyHelper.COL_WEEK,
                SensyHelper.COL_MONTH_DAY,
                SensyHelper.COL_DAY,
                SensyHelper.COL_HOUR,
                SensyHelper.COL_MINUTE
        };
        Cursor cursor = db.query(SensyHelper.DATA_TABLE_NAME, columns, null, null, null, null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            // The indexes depend only on the columns array, so they are the same for every row.
            int index1 = cursor.getColumnIndex(SensyHelper.UID);
            int index2 = cursor.getColumnIndex(SensyHelper.COL_DATE);
            int index3 = cursor.getColumnIndex(SensyHelper.COL_TEMP);
            int index4 = cursor.getColumnIndex(SensyHelper.COL_TEMPF);
            int index5 = cursor.getColumnIndex(SensyHelper.COL_YEAR);
            int index6 = cursor.getColumnIndex(SensyHelper.COL_MONTH);
            int index7 = cursor.getColumnIndex(SensyHelper.COL_WEEK);
            int index8 = cursor.getColumnIndex(SensyHelper.COL_MONTH_DAY);
            int index9 = cursor.getColumnIndex(SensyHelper.COL_DAY);
            int index10 = cursor.getColumnIndex(SensyHelper.COL_HOUR);
            int index11 = cursor.getColumnIndex(SensyHelper.COL_MINUTE);

            int id = cursor.getInt(index1);
            String date = cursor.getString(index2);
            float temperature = cursor.getFloat(index3);
            float temperaturef = cursor.getFloat(index4);
            int year = cursor.getInt(index5), month = cursor.getInt(index6), week = cursor.getInt(index7);
            int monthDay = cursor.getInt(index8), day = cursor.getInt(index9), hour = cursor.getInt(index10), minute = cursor.getInt(index11);
            buffer.append(id + " " + date + " " + temperature + " " + temperaturef + " "
                    + year + " " + month + " " + week + " " + monthDay + " " + day + " " + hour + " " + minute + "\n");
        }
        return buffer.toString();
    }

    public String getYearData(Date date, String deviceAddr) {
        return getYearData(date, deviceAddr, defaultMeasureInFahrenheit);
    }

    /**
     * Averages one device's readings for the year of date and writes one "average month" line for
     * each month that has readings. Passing true averages the stored Fahrenheit column instead of
     * the Celsius one. With no matching readings the result is empty.
     */
    public String getYearData(Date date, String deviceAddr, boolean tempInFahrenheit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The aggregate is aliased AvgTemperature so the loop below can find it by name whichever
        // column was averaged.
        String[] columns = new String[]{"avg(" + SensyHelper.COL_TEMP + ") as AvgTemperature", SensyHelper.COL_MONTH};
        if(tempInFahrenheit)
            columns[0] = "avg(" + SensyHelper.COL_TEMPF + ") as AvgTemperature";
        // Grouping by month gives one averaged row per month present; months without readings
        // produce no line.
        Cursor cursor = db.query(SensyHelper.DATA_TABLE_NAME, columns, SensyHelper.COL_DEVICE_ADDRESS + " = ? AND " + SensyHelper.COL_YEAR + " = ?",
                new String[]{deviceAddr, Integer.toString(DateManagementFunctions.getYear(date))}, SensyHelper.COL_MONTH, null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            int index1 = cursor.getColumnIndex("AvgTemperature");
            int index2 = cursor.getColumnIndex(SensyHelper.COL_MONTH);

            float temperature = cursor.getFloat(index1);
            int month = cursor.getInt(index2);
            buffer.append(temperature + " " + month + "\n");
        }
        cursor.close();
        return buffer.toString();
    }

    public String getMonthData(Date date, String deviceAddr) {
        return getMonthData(date, deviceAddr, defaultMeasureInFahrenheit);
    }

    /**
     * Works like getYearData but narrows the filter to the date's year and month and groups by
     * MonthDay, so each line reads "average monthDay".
     */
    public String getMonthData(Date date, String deviceAddr, boolean tempInFahrenheit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] columns = new String[]{"avg(" + SensyHelper.COL_TEMP + ") as AvgTemperature", SensyHelper.COL_MONTH_DAY};
        if(tempInFahrenheit)
            columns[0] = "avg(" + SensyHelper.COL_TEMPF + ") as AvgTemperature";
        Cursor cursor = db.query(SensyHelper.DATA_TABLE_NAME, columns, SensyHelper.COL_DEVICE_ADDRESS + " = ? AND " + SensyHelper.COL_YEAR + " = ? AND " + SensyHelper.COL_MONTH + " = ?",
                new String[]{deviceAddr, Integer.toString(DateManagementFunctions.getYear(date)), Integer.toString(DateManagementFunctions.getMonth(date))},
                SensyHelper.COL_MONTH_DAY, null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            int index1 = cursor.getColumnIndex("AvgTemperature");
            int index2 = cursor.getColumnIndex(SensyHelper.COL_MONTH_DAY);

            float temperature = cursor.getFloat(index1);
            int monthDay = cursor.getInt(index2);
            buffer.append(temperature + " " + monthDay + "\n");
        }
        cursor.close();
        return buffer.toString();
    }

    public String getWeekData(Date date, String deviceAddr) {
        return getWeekData(date, deviceAddr, defaultMeasureInFahrenheit);
    }

    /**
     * Filters on the year, month and week of date and groups by Day. Because month is part of the
     * filter, readings from the same week but a different month are left out.
     */
    public String getWeekData(Date date, String deviceAddr, boolean tempInFahrenheit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] columns = new String[]{"avg(" + SensyHelper.COL_TEMP + ") as AvgTemperature", SensyHelper.COL_DAY};
        if(tempInFahrenheit)
            columns[0] = "avg(" + SensyHelper.COL_TEMPF + ") as AvgTemperature";
        Cursor cursor = db.query(SensyHelper.DATA_TABLE_NAME, columns,
                SensyHelper.COL_DEVICE_ADDRESS + " = ? AND " + SensyHelper.COL_YEAR + " = ? AND " + SensyHelper.COL_MONTH + " = ? AND " + SensyHelper.COL_WEEK + " = ?",
                new String[]{deviceAddr, Integer.toString(DateManagementFunctions.getYear(date)), Integer.toString(DateManagementFunctions.getMonth(date)), Integer.toString(DateManagementFunctions.getWeek(date))},
                SensyHelper.COL_DAY, null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            int index1 = cursor.getColumnIndex("AvgTemperature");
            int index2 = cursor.getColumnIndex(SensyHelper.COL_DAY);

            float temperature = cursor.getFloat(index1);
            int day = cursor.getInt(index2);
            buffer.append(temperature + " " + day + "\n");
        }
        cursor.close();
        return buffer.toString();
    }

    public String getDayData(Date date, String deviceAddr) {
        return getDayData(date, deviceAddr, defaultMeasureInFahrenheit);
    }

    /**
     * Filters on the date's year, month, week and day and returns one "average hour" line for each
     * hour that has readings.
     */
    public String getDayData(Date date, String deviceAddr, boolean tempInFahrenheit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] columns = new String[]{"avg(" + SensyHelper.COL_TEMP + ") as AvgTemperature", SensyHelper.COL_HOUR};
        if(tempInFahrenheit)
            columns[0] = "avg(" + SensyHelper.COL_TEMPF + ") as AvgTemperature";
        Cursor cursor = db.query(SensyHelper.DATA_TABLE_NAME, columns,
                SensyHelper.COL_DEVICE_ADDRESS + " = ? AND " + SensyHelper.COL_YEAR + " = ? AND " + SensyHelper.COL_MONTH + " = ? AND " + SensyHelper.COL_WEEK +
                        " = ? AND " + SensyHelper.COL_DAY + " = ?",
                new String[]{deviceAddr, Integer.toString(DateManagementFunctions.getYear(date)), Integer.toString(DateManagementFunctions.getMonth(date)),
                        Integer.toString(DateManagementFunctions.getWeek(date)), Integer.toString(DateManagementFunctions.getDay(date))},
                SensyHelper.COL_HOUR, null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            int index1 = cursor.getColumnIndex("AvgTemperature");
            int index2 = cursor.getColumnIndex(SensyHelper.COL_HOUR);

            float temperature = cursor.getFloat(index1);
            int hour = cursor.getInt(index2);
            buffer.append(temperature + " " + hour + "\n");
        }
        cursor.close();
        return buffer.toString();
    }

    public String getHourData(Date date, String deviceAddr) {
        return getHourData(date, deviceAddr, defaultMeasureInFahrenheit);
    }

    /**
     * The narrowest period: it also matches the date's hour and returns one "average minute" line
     * for each minute that has readings.
     */
    public String getHourData(Date date, String deviceAddr, boolean tempInFahrenheit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] columns = new String[]{"avg(" + SensyHelper.COL_TEMP + ") as AvgTemperature", SensyHelper.COL_MINUTE};
        if(tempInFahrenheit)
            columns[0] = "avg(" + SensyHelper.COL_TEMPF + ") as AvgTemperature";
        Cursor cursor = db.query(SensyHelper.DATA_TABLE_NAME, columns,
                SensyHelper.COL_DEVICE_ADDRESS + " = ? AND " + SensyHelper.COL_YEAR + " = ? AND " + SensyHelper.COL_MONTH + " = ? AND " +
                        SensyHelper.COL_WEEK + " = ? AND " + SensyHelper.COL_DAY + " = ? AND " + SensyHelper.COL_HOUR + " = ?",
                new String[]{deviceAddr, Integer.toString(DateManagementFunctions.getYear(date)), Integer.toString(DateManagementFunctions.getMonth(date)),
                        Integer.toString(DateManagementFunctions.getWeek(date)), Integer.toString(DateManagementFunctions.getDay(date)),
                        Integer.toString(DateManagementFunctions.getHour(date))},
                SensyHelper.COL_MINUTE, null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            int index1 = cursor.getColumnIndex("AvgTemperature");
            int index2 = cursor.getColumnIndex(SensyHelper.COL_MINUTE);

            float temperature = cursor.getFloat(index1);
            int minute = cursor.getInt(index2);
            buffer.append(temperature + " " + minute + "\n");
        }
        cursor.close();
        return buffer.toString();
    }

    /**
     * Removes only the device row; readings stored for that address in the data table stay. A null
     * or unknown address changes nothing.
     */
    public void DeleteDevice(String deviceAddr) {
        if(deviceAddr == null)
            return;
        if (existingDevice(deviceAddr)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete(SensyHelper.DEVICES_TABLE_NAME, SensyHelper.COL_DEVICE_ADDRESS + " = ?", new String[]{deviceAddr});
        }
    }

    /**
     * Empties the devices table without touching stored readings.
     */
    public void DeleteAllDevice() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("delete from " + SensyHelper.DEVICES_TABLE_NAME);
    }

    /**
     * Adds a device row only when the address is new and returns its row id. Returns -1 for a null
     * address, an existing device or a failed insert. An empty name is replaced by "Thermometer "
     * followed by DataManager.getID().
     */
    public long insertDevice(String deviceAddr, String deviceName) {
        if(deviceAddr == null)
            return -1;
        // The address is the primary key of the devices table, so this check stops repeated
        // readings from the same device from trying a duplicate-key insert.
        if (!existingDevice(deviceAddr)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            String defaultDeviceName = (deviceName.isEmpty()) ? "Thermometer " + DataManager.getID() : deviceName;

            ContentValues contentValues = new ContentValues();
            contentValues.put(SensyHelper.COL_DEVICE_ADDRESS, deviceAddr);
            contentValues.put(SensyHelper.COL_DEVICE_NAME, defaultDeviceName);
            long id = db.insert(SensyHelper.DEVICES_TABLE_NAME, null, contentValues);
            return id;
        }
        return -1;
    }

    /**
     * Returns the stored name for the address, or an empty string for a null or unknown address.
     */
    public String getDeviceName(String deviceAddr) {
        if(deviceAddr == null)
            return "";
        SQLiteDatabase db = helper.getWritableDatabase();
        String deviceName = "";
        String[] columns = new String[]{SensyHelper.COL_DEVICE_NAME};
        Cursor cursor = db.query(SensyHelper.DEVICES_TABLE_NAME, columns, SensyHelper.COL_DEVICE_ADDRESS + " = ?", new String[]{deviceAddr}, null, null, null);
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(SensyHelper.COL_DEVICE_NAME);
            deviceName = cursor.getString(index);
        }
        return deviceName;
    }

    /**
     * True when a devices row with this address exists.
     */
    public boolean existingDevice(String deviceAddr) {
        if(deviceAddr == null)
            return false;
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] columns = new String[]{SensyHelper.COL_DEVICE_NAME};
        Cursor cursor = db.query(SensyHelper.DEVICES_TABLE_NAME, columns, SensyHelper.COL_DEVICE_ADDRESS + " = ?", new String[]{deviceAddr}, null, null, null);
        boolean existing = cursor.moveToFirst();
        cursor.close();
        return existing;
    }

    /**
     * Returns the device's raw alarm string as built by addDeviceAlarm, or an empty string when
     * the device has no row. If the row exists but no alarm was ever added, the column is NULL and
     * the cursor returns null.
     */
    public String getDeviceAlarms(String deviceAddr) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String deviceAlarms = "";
        String[] columns = new String[]{SensyHelper.COL_DEVICE_ALARM};
        Cursor cursor = db.query(SensyHelper.DEVICES_TABLE_NAME, columns, SensyHelper.COL_DEVICE_ADDRESS + " = ?", new String[]{deviceAddr}, null, null, null);
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(SensyHelper.COL_DEVICE_ALARM);
            deviceAlarms = cursor.getString(index);
        }
        cursor.close();
        return deviceAlarms;
    }

    /**
     * Appends one alarm entry of the form temperature+type/ to the device's alarm string and
     * returns the number of rows updated. For example, an existing "30+h/" with temperature 20 and
     * type 'l' becomes "30+h/20+l/". If no device row exists, the update matches nothing and
     * returns 0; no row is created.
     */
    public int addDeviceAlarm(String deviceAddr, int temperature, char type) {
        if(deviceAddr == null)
            return 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        String temperatureAlarms = "";
        String[] columns = new String[]{SensyHelper.COL_DEVICE_ALARM};
        String where = SensyHelper.COL_DEVICE_ADDRESS + " = ?";
        String[] whereArgs = new String[]{deviceAddr};
        Cursor cursor = db.query(SensyHelper.DEVICES_TABLE_NAME, columns, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(SensyHelper.COL_DEVICE_ALARM);
            temperatureAlarms = cursor.getString(index);
            // insertDevice leaves the alarm column NULL until the first alarm, so the string
            // starts out empty.
            if (temperatureAlarms == null)
                temperatureAlarms = "";
        }
        temperatureAlarms += Integer.toString(temperature) + "+" + type + "/";
        cv.put(SensyHelper.COL_DEVICE_ALARM, temperatureAlarms);
        return db.update(SensyHelper.DEVICES_TABLE_NAME, cv, where, whereArgs);
    }

    /**
     * Renames an existing device or creates it when unknown. Returns the number of rows updated
     * for an existing device, 1 when a new row is inserted and 0 otherwise. An empty name for an
     * existing device becomes "My Hot Tub " plus DataManager.getID(), while a new device gets
     * insertDevice's default instead.
     */
    public int updateDeviceName(String deviceAddr, String deviceName) {
        if(deviceAddr == null)
            return 0;
        if (existingDevice(deviceAddr)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            String defaultDeviceName = (deviceName.isEmpty()) ? "My Hot Tub " + DataManager.getID() : deviceName;

            ContentValues cv = new ContentValues();
            cv.put(SensyHelper.COL_DEVICE_NAME, defaultDeviceName);
            return db.update(SensyHelper.DEVICES_TABLE_NAME, cv, SensyHelper.COL_DEVICE_ADDRESS + " = ?", new String[]{deviceAddr});
        } else {
            if (insertDevice(deviceAddr, deviceName) != -1) //New device
                return 1;
        }
        return 0;
    }

    /**
     * Lists every device as an "address;name" line; the result is an empty string when no devices
     * are stored.
     */
    public String getAllDevices() {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] columns = {
                SensyHelper.COL_DEVICE_ADDRESS,
                SensyHelper.COL_DEVICE_NAME
        };
        Cursor cursor = db.query(SensyHelper.DEVICES_TABLE_NAME, columns, null, null, null, null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            int index1 = cursor.getColumnIndex(SensyHelper.COL_DEVICE_ADDRESS);
            int index2 = cursor.getColumnIndex(SensyHelper.COL_DEVICE_NAME);
            String deviceId = cursor.getString(index1);
            String deviceName = cursor.getString(index2);
            buffer.append(deviceId + ";" + deviceName + "\n");
        }
        return buffer.toString();
    }

    /**
     * Defines the two tables and recreates them when the version changes; every table and column
     * name the adapter uses comes from these constants.
     */
    static class SensyHelper extends SQLiteOpenHelper {
        private static final String COL_MINUTE = "Minute";
        private static final String COL_HOUR = "Hour";
        private static final String COL_DAY = "Day";
        private static final String COL_WEEK = "Week";
        private static final String COL_MONTH = "Month";
        private static final String COL_MONTH_DAY = "MonthDay";
        private static final String COL_TEMP = "Temperature";
        private static final String COL_TEMPF = "TemperatureInF";
        private static final String COL_YEAR = "Year";
        private static final String COL_DATE = "Date";
        private static final String COL_DEVICE_ADDRESS = "DeviceAddress";
        private static final String COL_DEVICE_NAME = "DeviceName";
        private static final String COL_DEVICE_ALARM = "DeviceAlarm";
        private static final String UID = "_id";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade the next time the database is
         * opened.
         */
        private static final int DATABASE_VERSION = 16;
        private static final String DATABASE_NAME = "SensyDatabase";
        private static final String DATA_TABLE_NAME = "SensyTable";
        private static final String DEVICES_TABLE_NAME = "SensyDevicesTable";
        /**
         * Readings table: an auto-increment id, a text timestamp, the temperature in both units,
         * the integer calendar fields used by the period filters, and the device address as plain
         * text without a foreign key.
         */
        private static final String CREATE_DATA_TABLE = "CREATE TABLE " + DATA_TABLE_NAME +
                " (" + UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_DATE + " TIMESTAMP, " + COL_TEMP + " DECIMAL(5,1), " + COL_TEMPF + " DECIMAL(5,1), " + COL_YEAR + " INT, "
                + COL_MONTH + " INT, " + COL_WEEK + " INT, " + COL_DAY + " INT, " + COL_HOUR + " INT, " + COL_MINUTE + " INT, " + COL_MONTH_DAY + " INT, "
                + COL_DEVICE_ADDRESS + " TEXT);";
        /**
         * Devices table keyed by address; DeviceAlarm holds the slash-separated alarm list.
         */
        private static final String CREATE_DEVICES_TABLE = "CREATE TABLE " + DEVICES_TABLE_NAME + " (" + COL_DEVICE_ADDRESS + " TEXT PRIMARY KEY, " +
                COL_DEVICE_NAME + "  TEXT, " + COL_DEVICE_ALARM + " TEXT);";
        private static final String DROP_DATA_TABLE = "DROP TABLE IF EXISTS " + DATA_TABLE_NAME;
        private static final String DROP_DEVICES_TABLE = "DROP TABLE IF EXISTS " + DEVICES_TABLE_NAME;

        public SensyHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DATA_TABLE);
            db.execSQL(CREATE_DEVICES_TABLE);
        }

        /**
         * Any version change drops both tables and recreates them empty, so all readings, devices
         * and alarms are discarded. An SQLException is only printed.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.execSQL(DROP_DATA_TABLE);
                db.execSQL(DROP_DEVICES_TABLE);
                onCreate(db);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
