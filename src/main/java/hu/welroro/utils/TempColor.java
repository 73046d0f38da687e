package hu.welroro.utils;

/**
 * One row of a map colour table: a colour and the value it stands for (a temperature, a rain
 * value or a wind speed in km/h, kept as text).
 */
public class TempColor {
    public int r;
    public int g;
    public int b;
    public String temp;

    public TempColor(String line) {
        String[] parts = line.split(",");
        r = Integer.parseInt(parts[0]);
        g = Integer.parseInt(parts[1]);
        b = Integer.parseInt(parts[2]);
        temp = parts[3];
    }
}
