/*
 * Supplies the five pages of a swipeable pager. For each position it builds a new page fragment,
 * returns the matching localized tab title, and chooses how much of the screen width a page takes.
 * Positions 0 to 4 must line up across getItem, getPageTitle and NUM_PAGES. The Context is kept
 * only to read resources and the current configuration.
 */
package hu.welroro;

import android.content.Context;
import android.content.res.Configuration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import hu.welroro.alarm.AlarmFragment;
import hu.welroro.detailed.CountyFragment;
import hu.welroro.forecast.ForecastFragment;
import hu.welroro.freetime.FreetimeFragment;
import hu.welroro.now.NowFragment;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Must equal the number of cases in getItem and getPageTitle; a larger value would make the
     * pager ask for positions that return null.
     */
    private static final int NUM_PAGES = 5;
    private Context context;

    public ScreenSlidePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new NowFragment();
            case 1:
                return new CountyFragment();
            case 2:
                return new ForecastFragment();
            case 3:
                return new FreetimeFragment();
            case 4:
                return new AlarmFragment();
            default:
                break;
        }
        return null;
    }

    @Override
    public float getPageWidth(int position) {
        // Width is a fraction of the pager. In landscape on a screen size above large, 0.32 fits
        // about three pages side by side, other landscape screens get 0.48 for about two, and
        // portrait shows one full page.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return 0.32f;
            } else {
                return 0.48f;
            }
        } else {
            return 1f;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.now_title);
            case 1:
                return context.getResources().getString(R.string.detailed_title);
            case 2:
                return context.getResources().getString(R.string.forecast_title);
            case 3:
                return context.getResources().getString(R.string.more_title);
            case 4:
                return context.getResources().getString(R.string.alarms_title);
            default:
                break;
        }
        return null;
    }

    @Override
    public int getCount() {
        return NUM_PAGES;

    }
}
