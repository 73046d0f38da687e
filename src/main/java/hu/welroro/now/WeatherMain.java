/*
 * Plain holder for temperature, pressure and humidity readings, with minimum and maximum
 * temperature.
 */
package hu.welroro.now;

public class WeatherMain
{
    public double temp;
    public double pressure;
    public double humidity;
    public double temp_min;
    public double temp_max;
}
