package hu.welroro.utils;

/**
 * The kinds of raw files MyFileReader parses.
 */
public enum FileEnum {
    TEMP, RAIN, WIND, CITY
}
