package hu.welroro.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Parses the raw colour tables ("r,g,b,value" lines) and the city list ("name;county;eovx;eovy"
 * lines) into lists kept for the whole process. A list stays null until its file has been read.
 */
public class MyFileReader {
    private static ArrayList<TempColor> tempList;
    private static ArrayList<TempColor> rainList;
    private static ArrayList<TempColor> windList;
    private static ArrayList<City> cityList;

    /**
     * Reads the raw resource into the list of the given kind, replacing what an earlier call read.
     * A file that cannot be read leaves that list as it was.
     */
    public static void Readfile(Context context, int rawId, FileEnum type) {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(rawId), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            return;
        }

        if (type == FileEnum.CITY) {
            ArrayList<City> cities = new ArrayList<>();
            for (String line : lines) {
                cities.add(new City(line));
            }
            cityList = cities;
            return;
        }

        ArrayList<TempColor> colors = new ArrayList<>();
        for (String line : lines) {
            colors.add(new TempColor(line));
        }
        if (type == FileEnum.TEMP) {
            tempList = colors;
        } else if (type == FileEnum.RAIN) {
            rainList = colors;
        } else {
            windList = colors;
        }
    }

    public static ArrayList<City> getCityList() {
        return cityList;
    }

    public static ArrayList<TempColor> getTempList() {
        return tempList;
    }

    public static ArrayList<TempColor> getRainList() {
        return rainList;
    }

    public static ArrayList<TempColor> getWindList() {
        return windList;
    }
}
