package hu.welroro.utils;

/**
 * A town of the raw city list with its county and EOV coordinates. One line of that list,
 * "name;county;eovx;eovy", is also the form serialize writes and City(String) reads back.
 */
public class City {
    public String name;
    public String county;
    public double eovx;
    public double eovy;

    public City(String serialized) {
        String[] parts = serialized.split(";");
        name = parts[0];
        county = parts[1];
        eovx = Double.parseDouble(parts[2]);
        eovy = Double.parseDouble(parts[3]);
    }

    public String serialize() {
        return name + ";" + county + ";" + eovx + ";" + eovy;
    }

    /**
     * The text the search suggestions show and filter on.
     */
    @Override
    public String toString() {
        return name;
    }
}
