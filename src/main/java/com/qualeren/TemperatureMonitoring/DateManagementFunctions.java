/*
 * Shifts a Date by hours, days or months and reads single calendar fields from it. Each public
 * method forwards to add or get, which load the date into a new Calendar, so results follow the
 * device's default time zone and locale, and no state is kept between calls.
 */
package com.qualeren.TemperatureMonitoring;

import java.util.Calendar;
import java.util.Date;

public class DateManagementFunctions {

    public static Date addHours(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static int getYear(Date date) {
        return get(date, Calendar.YEAR);
    }

    // 1 - 12
    public static int getMonth(Date date) {
        // Calendar.MONTH counts from 0, so January reads 0 and is returned as 1.
        return get(date, Calendar.MONTH) + 1;
    }

    // week of the month
    public static int getWeek(Date date) {
        return get(date, Calendar.WEEK_OF_MONTH);
    }

    // 1 - 31
    public static int getMonthDay(Date date) {
        return get(date, Calendar.DAY_OF_MONTH);
    }

    // day of the week, 1 - 7
    public static int getDay(Date date) {
        return get(date, Calendar.DAY_OF_WEEK);
    }

    // 0 - 23
    public static int getHour(Date date) {
        return get(date, Calendar.HOUR_OF_DAY);
    }

    // 0 - 59
    public static int getMinute(Date date) {
        return get(date, Calendar.MINUTE);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Overflow carries into larger fields and the day is clamped: January 31 plus one month
        // gives the last day of February.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static int get(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }
}
