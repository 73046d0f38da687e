/*
 * Holds one condition entry: numeric id, main label, description and icon text.
 */
package hu.welroro.now;

public class WeatherOverview
{
    public int id;
    public String main;
    public String description;
    public String icon;
}
