/*
 * Converts between Unix-seconds timestamps and display strings, and reads the current time in
 * whole seconds.
 */
package com.dranotia.kiddo_single.util;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeUtils {
    public static String getDateFromTimeStamp(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);

        // The input is in seconds, so it is multiplied by 1000 for milliseconds; 90 becomes 90000
        // ms. The result is formatted in the device's default time zone.
        cal.setTimeInMillis(time * 1000);
        return DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
    }

    public static String getFormatedDateFromTimeStamp(long time ,String loggingFormat) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);

        cal.setTimeInMillis(time * 1000);
        // loggingFormat takes DateFormat pattern letters, as in "dd-MM-yyyy HH:mm:ss".
        return DateFormat.format(loggingFormat, cal).toString();
    }

    public static int getUnixTimeStamp(){
        // Divides as a long before narrowing to int, dropping the milliseconds.
        return (int)(System.currentTimeMillis() / 1000L);
    }
}
