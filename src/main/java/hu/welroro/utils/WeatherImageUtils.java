/*
 * Maps a weather condition string to a drawable resource id for the widget pictograms. It accepts
 * both short condition codes and longer Hungarian condition words. Each test is an exact,
 * case-sensitive String.equals check, run in order. The first match returns at once, and any other
 * string yields 0.
 */
package hu.welroro.utils;

import hu.welroro.R;

public class WeatherImageUtils {
    /**
     * Calling equals on condition means a null argument throws NullPointerException.
     * ThreeDayWidgetProvider.updateView wraps each call in try/catch, so in that case its
     * pictogram is simply left unset.
     */
    public static int chooseBitmapForCondition(String condition) {
        // Stays 0 unless a branch returns, so 0 is what a caller gets for an unrecognised string.
        int pic = 0;
        if (condition.equals("n"))
            return R.drawable.n;
        if (condition.equals("nf"))
            return R.drawable.nf;
        if (condition.equals("nkf"))
            return R.drawable.nkf;
        if (condition.equals("nfz"))
            return R.drawable.nfz;
        if (condition.equals("nh"))
            return R.drawable.nh;
        if (condition.equals("nfh"))
            return R.drawable.nfh;
        if (condition.equals("nfziv"))
            return R.drawable.nfziv;
        if (condition.equals("vf"))
            return R.drawable.vf;
        if (condition.equals("sf"))
            return R.drawable.sf;
        if (condition.equals("kf"))
            return R.drawable.kf;
        // Some codes map to drawables with different names: "e" gives eso4 and "gye" gives eso1.
        if (condition.equals("e"))
            return R.drawable.eso4;
        if (condition.equals("gye"))
            return R.drawable.eso1;
        if (condition.equals("h"))
            return R.drawable.h;
        if (condition.equals("gyh"))
            return R.drawable.gyh;
        if (condition.equals("hsz"))
            return R.drawable.hsz;
        if (condition.equals("gyhe"))
            return R.drawable.gyhe;
        if (condition.equals("he"))
            return R.drawable.he;
        if (condition.equals("gyoe"))
            return R.drawable.gyoe;
        if (condition.equals("oe"))
            return R.drawable.oe;
        // Two spellings, "oe" and "óe", share one drawable.
        if (condition.equals("óe"))
            return R.drawable.oe;
        if (condition.equals("sz"))
            return R.drawable.sz;
        if (condition.equals("vsz"))
            return R.drawable.vsz;
        if (condition.equals("nfk"))
            return R.drawable.nfk;
        if (condition.equals("ziv"))
            return R.drawable.ziv;
        if (condition.equals("hf"))
            return R.drawable.hf;
        if (condition.equals("k"))
            return R.drawable.k;
        // From here on the full-word forms reuse the drawables of the short codes. For example,
        // "derült" returns the same id as "n", and "zápor" the same as "gye".
        if (condition.equals("derült"))
            return R.drawable.n;
        if (condition.equals("napos"))
            return R.drawable.nf;
        if (condition.equals("változó"))
            return R.drawable.nfz;
        if (condition.equals("felhős") || condition.equals("borús")) {
            return R.drawable.kf;
        }
        if (condition.equals("eső"))
            return R.drawable.eso4;
        if (condition.equals("ónoseső")) {
            return R.drawable.oe;
        }
        if (condition.equals("zivatar")) {
            return R.drawable.ziv;
        }
        if (condition.equals("zápor")) {
            return R.drawable.eso1;
        }
        // "csillagos" is the only input that maps to the et drawable.
        if (condition.equals("csillagos")) {
            return R.drawable.et;
        }
        if (condition.equals("ködfoltos")) {
            return R.drawable.k;
        }
        if (condition.equals("havazás")) {
            return R.drawable.h;
        }
        if (condition.equals("havaseső")) {
            return R.drawable.he;
        }
        if (condition.equals("hószállingózás")) {
            return R.drawable.hsz;
        }
        if (condition.equals("gy.hóesés")) {
            return R.drawable.gyhe;
        }
        if (condition.equals("hózápor")) {
            return R.drawable.gyh;
        }

        // Reached only when no string above matched, so this returns 0.
        return pic;
    }
}
