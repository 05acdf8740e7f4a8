/*
 * Converts Unix timestamps in seconds to date strings in the device's default time zone, and reads
 * the current time as whole Unix seconds.
 */
package com.lib.kiddoble.util;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeUtils {
    public static String getDateFromTimeStamp(long timeStamp) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // The input is in seconds but Calendar takes milliseconds, hence the multiply by 1000; 1
        // becomes 1000 ms.
        cal.setTimeInMillis(timeStamp * 1000L);
        return DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
    }

    public static String getFormatedDateFromTimeStamp(long timeStamp, String format) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timeStamp * 1000L);
        return DateFormat.format(format, cal).toString();
    }

    public static int getUnixTimeStamp() {
        // Integer division drops the sub-second part before the narrowing cast to int.
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
