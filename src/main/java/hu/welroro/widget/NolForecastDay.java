/*
 * One forecast day for one location, filled field by field in ThreeDayWidgetProvider.updateView.
 * It also formats its own values for display.
 */
package hu.welroro.widget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NolForecastDay {
    public String location;
    public String temp_min;
    public String temp_max;
    public String icon;
    public String wind_kmph;
    public String wind_direction;
    public String date;
    /**
     * Returns null when date is not in yyyy-MM-dd form, because the ParseException is swallowed.
     */
    public Date getDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try {
            d = sdf.parse(this.date);
        } catch (ParseException e) {
        }
        return d;
    }
    /**
     * HTML for Html.fromHtml, with the maximum in red before the minimum in blue, e.g. "12° / 3°".
     */
    public String getDegrees(){
        return "<font color=\"red\">" + this.temp_max + "°</font> / <font color=\"blue\">" + this.temp_min + "°</font>";
    }
    /**
     * For example, "nw" and "15" give "NW 15 km/h".
     */
    public String getWind(){
        return this.wind_direction.toUpperCase() + " " + this.wind_kmph+" km/h";
    }
}
