package hu.welroro.utils;

/**
 * A position as degrees of latitude and longitude, or, when ineov is set, as EOV x and y held in
 * lat and lon.
 */
public class MyLocation {
    public double lat;
    public double lon;
    public boolean ineov;

    public MyLocation(double lat, double lon, boolean ineov) {
        this.lat = lat;
        this.lon = lon;
        this.ineov = ineov;
    }
}
