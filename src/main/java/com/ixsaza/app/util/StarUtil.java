package com.ixsaza.app.util;

/**
 * Star sign of a birth date.
 */
public class StarUtil {

    // STARS[m] is the sign that a day of month m (1-based) falls in from START_DAYS[m - 1] on;
    // earlier days of the month belong to STARS[m - 1].
    private static final String[] STARS = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    private static final int[] START_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /**
     * @param date "year-month-day" with a one-based month, padded or not, e.g. "1990-3-7"
     * @return the sign's name, or "" when the date can't be read
     */
    public static String getStar(String date) {
        try {
            String[] parts = date.trim().split("-");
            int month = Integer.parseInt(parts[1].trim());
            int day = Integer.parseInt(parts[2].trim());
            if (month < 1 || month > 12 || day < 1 || day > 31) return "";
            return day < START_DAYS[month - 1] ? STARS[month - 1] : STARS[month];
        } catch (RuntimeException e) {
            return "";
        }
    }
}
