/*
 * Converts between Date and strings in one fixed pattern with millisecond precision and a numeric
 * zone offset. Both formatting and parsing use UTC, so stringToDate(dateToString(d)) gives back
 * the same instant, and null input gives null output.
 */
package com.ixsaza.app.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateParser {
    public static final String dateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public static final TimeZone utc = TimeZone.getTimeZone("UTC");

    public static String dateToString(Date date) {
        if (date == null) {
            return null;
        } else {
            // A new SimpleDateFormat is built per call because instances are not thread-safe and
            // these methods are static.
            DateFormat df = new SimpleDateFormat(dateFormat);
            df.setTimeZone(utc);
            return df.format(date);
        }
    }

    public static Date stringToDate(String dateAsString) {
        try {
            DateFormat df = new SimpleDateFormat(dateFormat);
            df.setTimeZone(utc);
            return df.parse(dateAsString);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
