/*
 * Backs the forecast list. addDays drops days older than about one day before now, sorts the rest
 * with ForecastDayComparator, and replaces the held list. getView fills each row with the
 * Hungarian weekday and month-day, the HTML-coloured max/min temperatures, and up to two icons
 * taken from the comma-separated modality string.
 */
package hu.welroro.forecast;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.welroro.R;
import hu.welroro.utils.ForecastDayComparator;
import hu.welroro.utils.WeatherImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class ForecastListAdapter extends BaseAdapter {

    private ArrayList<ForecastDay> days = new ArrayList<>();

    public ForecastListAdapter(Context context) {
    }

    public void addDays(ArrayList<ForecastDay> data) {

        // Drop days that are already over
        Calendar c = Calendar.getInstance();
        // The cutoff is now minus one day plus one minute. At 10:00 it is 10:01 yesterday, so
        // yesterday (parsed as midnight) is dropped and today's midnight is kept.
        c.add(Calendar.DAY_OF_YEAR, -1);
        c.add(Calendar.MINUTE, 1);
        for (int i = 0, length = data.size(); i < length; i++) {
            Date cd = c.getTime();
            Date dd = data.get(i).getDate();
            // After a removal the next element shifts into index i, so decrementing i and length
            // re-checks that slot without running past the end.
            if (cd.after(dd)) {
                data.remove(i);
                length--;
                i--;
            }
        }

        Collections.sort(data, new ForecastDayComparator());

        // The caller's list itself becomes the adapter's data; it is not copied.
        days = data;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int pos) {
        return days.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View views, ViewGroup parent) {
        final ForecastDay rowData = days.get(pos);

        // A recycled row view is reused as is; only a null one is inflated.
        if (views == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            views = inflater.inflate(R.layout.row_forecast, null);
        }

        final TextView dateView = views.findViewById(R.id.dateView);
        final TextView dayView = views.findViewById(R.id.dayView);
        final TextView degreeView = views.findViewById(R.id.degreeView);
        final ImageView pictogram1 = views.findViewById(R.id.pictogram1);
        final ImageView pictogram2 = views.findViewById(R.id.pictogram2);

        Date d = rowData.getDate();
        // The "hu" locale gives Hungarian weekday and month names.
        SimpleDateFormat tf = new SimpleDateFormat("EEEE", new Locale("hu"));

        dayView.setText(tf.format(d));

        tf = new SimpleDateFormat("MMM d", new Locale("hu"));

        dateView.setText(tf.format(d));
        degreeView.setText(Html.fromHtml(rowData.getDegrees()));

        // Only the first two tokens are used; a slot with no token keeps resource id 0.
        StringTokenizer tk = new StringTokenizer(rowData.modality, ",");

        int[] resids = new int[2];
        for (int i = 0; i < 2; i++) {
            if (tk.hasMoreTokens()) {
                resids[i] = WeatherImageUtils.chooseBitmapForCondition(tk.nextToken());
            }
        }

        // Any failure while setting either icon is swallowed, so the row is still returned.
        try {
            pictogram1.setImageResource(resids[0]);
            pictogram2.setImageResource(resids[1]);
        } catch (Exception e) {
        }

        return views;
    }

}
