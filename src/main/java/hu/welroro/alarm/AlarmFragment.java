/*
 * Shows the user's weather alarms and lets them add new ones. Alarms are read from the shared
 * preferences entry "alarms" and handed to an AlarmListAdapter, and the add dialog turns a chosen
 * date and county into one more entry through that adapter. When the page starts it asks
 * MainActivity for a forecast update; callback then parses the cached 14-day and per-location
 * forecasts from preferences and passes both lists to the adapter. Because callback uses the
 * adapter without a null check, onCreateView must have run before it.
 */
package hu.welroro.alarm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import hu.welroro.CallbackFragment;
import hu.welroro.MainActivity;
import hu.welroro.R;
import hu.welroro.forecast.ForecastDay;
import hu.welroro.widget.NolForecastDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AlarmFragment extends Fragment implements CallbackFragment {

    /**
     * Created in onCreateView in both branches, so it is non-null once the view exists; callback
     * relies on that.
     */
    private AlarmListAdapter alarmListAdapter;
    private ImageButton addButton;
    private ImageButton helpButton;
    private ListView alarmsListView;
    private ImageView customAlarmButton;

    public AlarmFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm, container, false);
        addButton = rootView.findViewById(R.id.alarmButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.dialog_addalarm, null);
                // Captured when the dialog opens; it is both the date picker's lower bound and the
                // instant that the chosen date is compared with.
                final Calendar cl = Calendar.getInstance();
                ((DatePicker)dialogView.findViewById(R.id.datePicker)).setMinDate(cl.getTimeInMillis()-1000);
                dialogBuilder.setView(dialogView)
                        .setTitle(R.string.alarmset)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Spinner spinner = dialogView.findViewById(R.id.spinnerCounty);
                                String county = (String) spinner.getSelectedItem();
                                DatePicker datePicker = dialogView.findViewById(R.id.datePicker);
                                Calendar c = Calendar.getInstance();
                                // Only year, month and day are replaced, so c keeps the time of
                                // day at which OK is pressed. Choosing today therefore gives a
                                // moment later than cl and passes the check below, while any
                                // earlier day fails it.
                                c.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth());
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
                                String date = dateFormat.format(c.getTime());
                                if(c.getTime().before(cl.getTime()))
                                {
                                    Toast.makeText(getActivity(), R.string.alarmset_date_notif, Toast.LENGTH_SHORT).show();
                                }else {
                                    // The alarm key is the dotted year.month.day date, a space,
                                    // then the spinner's county name. If the adapter's addAlarm
                                    // returns false, the already-set message is shown instead.
                                    String alarm = date + " " + county;
                                    if (alarmListAdapter != null) {
                                        if (!alarmListAdapter.addAlarm(alarm)) {
                                            Toast.makeText(getActivity(), R.string.alarmset_alreadyset_notif, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                dialogBuilder.create().show();
            }
        });
        helpButton = rootView.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showhelp();
            }
        });
        customAlarmButton = rootView.findViewById(R.id.customAlarmButton);
        customAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showpersonal();
            }
        });
        alarmsListView = rootView.findViewById(R.id.alarmsListView);
        // Stored alarms live in one preference string; splitting on ';' gives one array element
        // per saved alarm.
        final SharedPreferences sharedPref = getActivity().getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
        String alarmList = sharedPref.getString("alarms", null);
        if (alarmList != null) {
            String alarmsListArray[] = alarmList.split(";");
            alarmListAdapter = new AlarmListAdapter(alarmsListArray, getActivity(), this);
            alarmsListView.setAdapter(alarmListAdapter);
            // The height adjustment is applied only when saved alarms exist; an empty list keeps
            // its layout height.
            setListViewHeightBasedOnChildren(alarmsListView);
        } else {
            String alarmsListArray[] = new String[0];
            alarmListAdapter = new AlarmListAdapter(alarmsListArray, getActivity(), this);
            alarmsListView.setAdapter(alarmListAdapter);
        }
        return rootView;
    }

    /**
     * Recomputes the list height after its rows change, using the same measurement as
     * onCreateView.
     */
    public void refreshAlarmsListHeight() {
        setListViewHeightBasedOnChildren(alarmsListView);
    }

    /**
     * Sizes a ListView to show all its rows at once. Each row view is measured, with the previous
     * view passed back as convertView, and the heights are summed plus one divider between each
     * pair of rows. For example, three rows of 100 px with 2 px dividers give 300 + 2 × 2 = 304
     * px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        final ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        View item = null;
        int totalHeight = 0;
        // Both dimensions are measured in UNSPECIFIED mode, so each row reports its natural size
        // rather than one limited by the list.
        final int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(),
                MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            item = listAdapter.getView(i, item, listView);
            if (i == 0) {
                item.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // requestLayout makes the new height take effect on the next layout pass.
        listView.requestLayout();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // getActivity is null when the fragment is detached, so the update request is skipped in
        // that case.
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
            mainActivity.requestForecastUpdate(this,false);
    }

    @Override
    public void callback(int result) {
        if(getActivity() != null)
        {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
            String forecastString = sharedPref.getString("14dayforecast",null);
            String nowForecastString = sharedPref.getString("nol",null);
            ArrayList<ForecastDay> forecastDays = new ArrayList<ForecastDay>();
            ArrayList<NolForecastDay> nowForecastDays = new ArrayList<NolForecastDay>();
            if(forecastString != null)
            {
                try{
                    JSONObject jObject = new JSONObject(forecastString);
                    // The day entries sit three levels deep, each under a key "data"; the loop
                    // steps into them one level at a time.
                    for(int i=0; i<3; i++)
                    {
                        jObject = jObject.getJSONObject("data");
                    }
                    // Gson turns the untyped JSON object into a Map keyed by date, each value
                    // itself a Map of fields. A value that is not a string makes the cast throw,
                    // and the catch below ends parsing while keeping the days already added.
                    Map<String,Object> data = (Map<String,Object>)(new Gson().fromJson(
                            jObject.toString(), Object.class));
                    Set<String> keys = data.keySet();
                    for(String k : keys){
                        Map<String, Object> day = (Map<String,Object>)data.get(k);
                        ForecastDay forecastDay = new ForecastDay();
                        forecastDay.temp_min = (String) day.get("temp_min");
                        forecastDay.temp_max = (String) day.get("temp_max");
                        forecastDay.modality = (String) day.get("modality");
                        forecastDay.date = k;
                        forecastDays.add(forecastDay);
                    }
                } catch (Exception e) {
                }
            }
            if(nowForecastString != null)
            {
                try{
                    JSONObject jObject = new JSONObject(nowForecastString);
                    for(int i=0; i<3; i++)
                    {
                        jObject = jObject.getJSONObject("data");
                    }
                    Map<String,Object> data = (Map<String,Object>)(new Gson().fromJson(
                            jObject.toString(), Object.class));
                    Set<String> keys = data.keySet();
                    for(String k : keys){
                        // For each location key, its "_" object holds the days keyed by date, so
                        // every location yields one NolForecastDay per date, tagged with the
                        // location name.
                        JSONObject locationObject = jObject.getJSONObject(k);
                        JSONObject daysObject = locationObject.getJSONObject("_");
                        Map<String,Object> days = (Map<String,Object>)(new Gson().fromJson(
                                daysObject.toString(), Object.class));
                        Set<String> dates = days.keySet();
                        for(String date : dates){
                            Map<String, Object> day = (Map<String,Object>)days.get(date);
                            NolForecastDay forecastDay = new NolForecastDay();
                            forecastDay.location = k;
                            forecastDay.temp_min = (String) day.get("temp_min");
                            forecastDay.temp_max = (String) day.get("temp_max");
                            forecastDay.icon = (String) day.get("icon");
                            forecastDay.wind_kmph = (String) day.get("wind_kmph");
                            forecastDay.wind_direction = (String) day.get("wind_direction");
                            forecastDay.date = date;
                            nowForecastDays.add(forecastDay);
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Both lists are passed even when empty, for instance when neither preference has been
            // saved yet, so the adapter gets the latest state on every call.
            alarmListAdapter.addForecast(forecastDays,nowForecastDays);
        }
    }

    private void showpersonal(){
        // Opens a fixed web page in whatever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.weather-alerts.example/"));
        startActivity(i);
    }

    private void showhelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = "Welroro";
        // The help text is an HTML string resource rendered with Html.fromHtml.
        builder.setTitle(title).setPositiveButton("OK", null).setMessage(Html.fromHtml(getString(R.string.alarmhelp)));
        AlertDialog helpDialog = builder.create();
        helpDialog.show();
        // The message TextView exists only after show(), which is why Linkify runs after the
        // dialog is displayed; it turns addresses and numbers in the text into links.
        TextView t = helpDialog.findViewById(android.R.id.message);
        Linkify.addLinks(t, Linkify.ALL);
    }

    /**
     * Left empty: this page does not use location or ad data from the host.
     */
    @Override
    public void locationCallback(double lat, double lon, boolean ineov) {
    }

    @Override
    public void showAds(Bundle adsBundle) {
    }
}
