package hu.welroro;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Forecast service answers as the app stores them, for tests that store their own data. */
public class Feeds {
    public static String day(int offset, String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat(pattern).format(day.getTime());
    }

    public static String envelope(String payload) {
        String today = day(0, "yyyy-MM-dd");
        return "{\"data\":{\"data\":{\"meta\":{\"day\":\"" + today + "\",\"day_first\":\"" + today + "\"},\"data\":" + payload + "}}}";
    }

    /** A county's day in the 3-day feed. */
    public static String nolDay(int offset, String icon) {
        return "\"" + day(offset, "yyyy-MM-dd") + "\":{\"temp_min\":\"3\",\"temp_max\":\"11\",\"icon\":\"" + icon
                + "\",\"wind_kmph\":\"15\",\"wind_direction\":\"ny\"}";
    }
}
