package hu.welroro.utils;

import java.util.Calendar;

public class WeatherDayUtils {
    /**
     * True when the calendar falls on the current day of this device's time zone.
     */
    public static boolean isToday(Calendar day) {
        Calendar now = Calendar.getInstance();
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
