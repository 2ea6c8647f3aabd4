/*
 * Date helpers that format epoch millis into a fixed Chinese-labelled pattern or a caller-given
 * pattern, and parse a yyyy-MM-dd day. They also test whether two timestamps differ by more than a
 * threshold and render a relative "time ago" string through DateUtils. The SimpleDateFormat
 * instances use the device's default time zone.
 */
package com.ixsaza.app.util;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String getDate(long ts) {
        Date date = new Date(ts);
        // The literal Chinese year/month/day/hour/minute labels are part of the pattern; seconds
        // are dropped.
        DateFormat dft = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");
        return dft.format(date);
    }

    public static Date getDate(String date) {
        DateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Date newdate;
        try {
            newdate = dft.parse(date);
        } catch (Exception e) {
            newdate = new Date();
        }
        return newdate;
    }

    public static String getDate(long ts, String fmt) {
        Date date = new Date(ts);
        DateFormat dft = new SimpleDateFormat(fmt);
        return dft.format(date);
    }

    /**
     * now: real current time
     * newDt: time to test
     *
     * @return true if have time difference between two timestamps(ts)
     */
    public static boolean hasTimeDifference(long now, long newDt) {
        // The threshold is 30 in whatever unit both arguments share. For example, 1000 and 1031
        // differ by 31 and return true, while 1000 and 1030 return false.
        return Math.abs(now - newDt) > 30;
    }

    /**
     * 以友好的方式显示时间
     *
     * @param timeStampString 时间
     */
    public static CharSequence getReadableDateTime(long timeStampString) {
        long timeStamp = timeStampString;
        CharSequence userTime = "刚刚";
        long curTime = System.currentTimeMillis();
        long time = (curTime - timeStamp);

        // Future timestamps take their own branch so that the span stays positive. In either
        // direction, less than one second away shows the fixed "just now" text.
        if (timeStamp >= curTime) {
            time = (timeStamp - curTime);
            if (time >= DateUtils.SECOND_IN_MILLIS) {
                // With SECOND_IN_MILLIS as the minimum resolution, spans can be reported down to
                // seconds.
                userTime = DateUtils.getRelativeTimeSpanString(timeStamp,
                        curTime, DateUtils.SECOND_IN_MILLIS);
            } else {
                userTime = "刚刚";
            }
        } else if (time < DateUtils.SECOND_IN_MILLIS) {
            userTime = "刚刚";

        } else {
            userTime = DateUtils.getRelativeTimeSpanString(timeStamp,
                    curTime, DateUtils.SECOND_IN_MILLIS);
        }

        return userTime;
    }
}
