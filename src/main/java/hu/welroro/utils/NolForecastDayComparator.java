package hu.welroro.utils;

import hu.welroro.widget.NolForecastDay;

import java.util.Comparator;

/**
 * Orders county forecast days by date, earliest first.
 */
public class NolForecastDayComparator implements Comparator<NolForecastDay> {
    @Override
    public int compare(NolForecastDay a, NolForecastDay b) {
        return a.getDate().compareTo(b.getDate());
    }
}
