/*
 * Groups condition entries, main readings, wind data, a place name and dt for one response.
 */
package hu.welroro.now;

import java.util.ArrayList;

public class WeatherObject
{
    public ArrayList<WeatherOverview> weather;
    public WeatherMain main;
    public WeatherWind wind;
    public String name;
    public String dt;
}
