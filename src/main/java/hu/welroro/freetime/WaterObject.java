/*
 * Holds one water station's name and its readings as text, with "-" set by loadWater for missing
 * values.
 */
package hu.welroro.freetime;

public class WaterObject
{
    public String name;
    public String cm;
    public String  temp_air;
    public String temp_water;
}
