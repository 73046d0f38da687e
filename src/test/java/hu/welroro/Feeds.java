package hu.welroro;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Data for the stand-in servers, and answers as the app stores them, written by the tests. */
public class Feeds {
    /** Writes a data file of the stand-in servers (see stubs/data for the layout). */
    public static void write(File dataDir, String name, String content) throws IOException {
        File file = new File(dataDir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static String day(int offset, String pattern) {
        return day(offset, pattern, Locale.getDefault());
    }

    public static String day(int offset, String pattern, Locale locale) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat(pattern, locale).format(day.getTime());
    }

    public static String envelope(String payload) {
        String today = day(0, "yyyy-MM-dd");
        return "{\"data\":{\"data\":{\"meta\":{\"day\":\"" + today + "\",\"day_first\":\"" + today + "\"},\"data\":" + payload + "}}}";
    }

    /** A county's days in the 3-day feed, each from nolDay. */
    public static String county(String name, String... days) {
        return "\"" + name + "\":{\"_\":{" + String.join(",", days) + "}}";
    }

    /** A county's day in the 3-day feed, keyed by its date or, for the servers, its "+N" offset. */
    public static String nolDay(String key, String icon) {
        return "\"" + key + "\":{\"temp_min\":\"3\",\"temp_max\":\"11\",\"icon\":\"" + icon
                + "\",\"wind_kmph\":\"15\",\"wind_direction\":\"ny\"}";
    }
}
