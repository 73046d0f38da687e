package hu.welroro.utils;

import hu.welroro.forecast.ForecastDay;

import java.util.Comparator;

/**
 * Orders forecast days by date, earliest first.
 */
public class ForecastDayComparator implements Comparator<ForecastDay> {
    @Override
    public int compare(ForecastDay a, ForecastDay b) {
        return a.getDate().compareTo(b.getDate());
    }
}
