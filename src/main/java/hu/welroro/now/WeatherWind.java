/*
 * Holds the wind speed, deg and gust values as plain doubles.
 */
package hu.welroro.now;

public class WeatherWind
{
    public double speed;
    public double deg;
    public double gust;
}
