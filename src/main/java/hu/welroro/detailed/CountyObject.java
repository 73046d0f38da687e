/*
 * Holds one county's name and forecast text, plus the preference keys for the cached county data.
 */
package hu.welroro.detailed;

public class CountyObject
{
    public String name;
    public String text;
    public static final String COUNTYDETAILS   = "countydetails";
    public static final String COUNTYDETAILSDAY= "countydetailsday";
}
