/*
 * App widget that shows a three-day forecast for a chosen county plus the current temperature. The
 * forecast JSON is cached under "nol" in the "hu.welroro" preferences. It is shared with
 * NolGetterAsyncTask, which fills it, and the widget's county and city come from keys written by
 * CountyChooserDialog. onUpdate and onAppWidgetOptionsChanged pick a layout by minimum height and
 * draw from the cache, or start a fetch when the cache is empty. updateView parses and sorts the
 * days, fills three slots with the county's rows and sets the city label. It then starts
 * WeatherGetterAsyncTask, whose callback adds the background, temperature and update time in a
 * second push. Every broadcast branch of onReceive ends in onUpdate, except the resize branch and
 * a connectivity loss.
 */
package hu.welroro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import hu.welroro.MainActivity;
import hu.welroro.R;
import hu.welroro.now.WeatherGetterAsyncTask;
import hu.welroro.now.WeatherObject;
import hu.welroro.utils.NolForecastDayComparator;
import hu.welroro.utils.WeatherImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ThreeDayWidgetProvider extends AppWidgetProvider {

    /**
     * Adds nothing to the base class behaviour.
     */
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences sp = context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
        // A null value passed to putString removes the key, so a deleted id has no county and
        // updateView would return early for it.
        for (int i : appWidgetIds) {
            sp.edit().putString("widget" + i, null).commit();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
     public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action.equals("hu.welroro.COUNTY_SELECTED")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Wraps the single id sent by CountyChooserDialog, or 0 if the extra is missing;
            // onUpdate ignores the array anyway and redraws every instance.
            int[] appWidgetIds = {intent.getIntExtra("EXTRA_APPWIDGET_IDS", 0)};
            onUpdate(context, appWidgetManager, appWidgetIds);

        } else if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            // handleTouchWiz turns the launcher's span extras into a size estimate.
            handleTouchWiz(context, intent);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Only a regained connection redraws all widgets; on loss nothing changes.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
            return;
        } else {
            // Any other action, including those super already handled, redraws all instances.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * The appWidgetIds argument is not used: every instance of this provider is redrawn on each
     * call.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        SharedPreferences sp = context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
        int[] allWidgetIds = appWidgetManager
                .getAppWidgetIds(new ComponentName(context, ThreeDayWidgetProvider.class));
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_3days);
            Bundle bundle = appWidgetManager.getAppWidgetOptions(widgetId);
            // The minimum height is in dp, and 0 when the option is absent, so a value of 120 or
            // more picks the taller layout.
            int height = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            if (height >= 120) {
                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget_3days_resized);
            }
            // With a cached forecast the views are filled now. Otherwise the fetch redraws this
            // widget later in onPostExecute, and meanwhile only the click intent is pushed.
            String result = sp.getString("nol", null);
            if (result != null) {
                updateView(result, remoteViews, context, appWidgetManager, widgetId, false);
            } else {
                new NolGetterAsyncTask(context, remoteViews, appWidgetManager, widgetId, this).execute();
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means all instances share one PendingIntent
            // that opens MainActivity.
            remoteViews.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // Pushes what updateView set synchronously; its weather callback pushes the same rv
            // again once the current conditions arrive.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

    }

    /**
     * Fills rv from the forecast JSON string in result. connected is true only when called right
     * after a fresh fetch, and it suppresses the staleness refetch. Callers push rv themselves,
     * except for the later push inside the weather callback.
     */
    public void updateView(String result, RemoteViews rv, final Context context, AppWidgetManager appWidgetManager, final int id, boolean connected) {
        SharedPreferences sp = context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
        String countyName = sp.getString("widget" + id, null);
        String cityName = sp.getString("widget_city" + id, null);

        // A widget with no county stored, e.g. not yet configured, is left untouched: no forecast,
        // no city label, no weather fetch.
        if (countyName == null) return;
        ArrayList<NolForecastDay> days = new ArrayList<>();
        JSONObject forecast = null;
        if (result != null) {
            try {
                forecast = new JSONObject(result);

                // Descends three nested "data" objects, so the location map sits at
                // result.data.data.data. A missing level throws and leaves days empty.
                for (int i = 0; i < 3; i++) {
                    forecast = forecast.getJSONObject("data");
                }
                // Gson parses the map only to get the location names as keys; the values are read
                // again through org.json.
                Set<?> cityList = ((Map<?, ?>) new Gson().fromJson(forecast.toString(), Object.class)).keySet();
                for (Object locationKey : cityList) {
                    String locationName = (String) locationKey;
                    // Each location keeps its dates under the key "_", and each date maps to an
                    // object of string fields.
                    JSONObject locationDays = forecast.getJSONObject(locationName).getJSONObject("_");
                    Map<?, ?> dateMap = (Map<?, ?>) new Gson().fromJson(locationDays.toString(), Object.class);
                    for (Object dateKey : dateMap.keySet()) {
                        String date = (String) dateKey;
                        Map<?, ?> dayFields = (Map<?, ?>) dateMap.get(date);
                        NolForecastDay day = new NolForecastDay();
                        day.location = locationName;
                        // Each field is cast to String. A value that Gson parsed as a number or
                        // another type throws ClassCastException, which stops the whole parse but
                        // keeps the days added so far.
                        day.temp_min = (String) dayFields.get("temp_min");
                        day.temp_max = (String) dayFields.get("temp_max");
                        day.icon = (String) dayFields.get("icon");
                        day.wind_kmph = (String) dayFields.get("wind_kmph");
                        day.wind_direction = (String) dayFields.get("wind_direction");
                        day.date = date;
                        days.add(day);
                    }

                }
            } catch (Exception ignored) {
            }
            if (!days.isEmpty()) {
                // The staleness check below reads days.get(0) after this sort.
                Collections.sort(days, new NolForecastDayComparator());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                // cal is now the current time minus 24 hours. At 08:00 on day N, cal is 08:00 on
                // day N-1, and a first day dated N-1 (midnight) is before it, so a refetch starts.
                cal.add(Calendar.HOUR, -24);
                // Starts a refetch when the earliest day is more than 24 hours old, from 6 o'clock
                // in the morning on.
                if (days.get(0).getDate().before(cal.getTime()) && !connected && cal.get(Calendar.HOUR_OF_DAY) > 5) {
                    // Fetches into the same rv. Meanwhile the stale days are still drawn below,
                    // and the fetch later redraws with connected=true, which stops a repeat.
                    new NolGetterAsyncTask(context, rv, appWidgetManager, id, this).execute();
                }

                // Slot number from 1 to 3. It advances only on days of the widget's county, and
                // matches beyond the third fall through the switch unused.
                int i = 1;
                for (NolForecastDay day : days) {
                    // the forecast lists Budapest under Pest county
                    String location = countyName.equals("Budapest") ? "Pest" : countyName;
                    if (day.location.equals(location)) {
                        switch (i) {
                            case 1:
                                try {
                                    // An unmatched icon gives resource 0, and any exception is
                                    // swallowed so the text fields below are still set.
                                    rv.setImageViewResource(R.id.pictogram1, WeatherImageUtils.chooseBitmapForCondition(day.icon));
                                } catch (Exception ignored) {
                                }
                                rv.setTextViewText(R.id.degreesText1, Html.fromHtml(day.getDegrees()));
                                rv.setTextViewText(R.id.windText1, day.getWind());
                                // Full weekday name in the Hungarian locale, taken from the parsed
                                // date.
                                rv.setTextViewText(R.id.dayText1, new SimpleDateFormat("EEEE", new Locale("hu")).format(day.getDate()));
                                break;
                            case 2:
                                try {
                                    rv.setImageViewResource(R.id.pictogram2, WeatherImageUtils.chooseBitmapForCondition(day.icon));
                                } catch (Exception ignored) {
                                }
                                rv.setTextViewText(R.id.degreesText2, Html.fromHtml(day.getDegrees()));
                                rv.setTextViewText(R.id.windText2, day.getWind());
                                rv.setTextViewText(R.id.dayText2, new SimpleDateFormat("EEEE", new Locale("hu")).format(day.getDate()));
                                break;
                            case 3:
                                try {
                                    rv.setImageViewResource(R.id.pictogram3, WeatherImageUtils.chooseBitmapForCondition(day.icon));
                                } catch (Exception ignored) {
                                }
                                rv.setTextViewText(R.id.degreesText3, Html.fromHtml(day.getDegrees()));
                                rv.setTextViewText(R.id.windText3, day.getWind());
                                rv.setTextViewText(R.id.dayText3, new SimpleDateFormat("EEEE", new Locale("hu")).format(day.getDate()));
                                break;
                        }
                        i++;
                    }
                }
            }
        }
        // Without a stored city name, a fixed city is chosen per county name. An unlisted county
        // leaves cityName null, and that null is also what WeatherGetterAsyncTask receives.
        if (cityName == null) {
            if (countyName.equals("Békés")) cityName = "Békéscsaba";
            else if (countyName.equals("Pest") || countyName.equals("Budapest")) cityName = "Budapest";
            else if (countyName.equals("Hajdú-Bihar")) cityName = "Debrecen";
            else if (countyName.equals("Győr-Moson-Sopron")) cityName = "Győr";
            else if (countyName.equals("Somogy")) cityName = "Kaposvár";
            else if (countyName.equals("Bács-Kiskun")) cityName = "Kecskemét";
            else if (countyName.equals("Borsod-Abaúj-Zemplén")) cityName = "Miskolc";
            else if (countyName.equals("Szabolcs-Szatmár-Bereg")) cityName = "Nyíregyháza";
            else if (countyName.equals("Baranya")) cityName = "Pécs";
            else if (countyName.equals("Nógrád")) cityName = "Salgótarján";
            else if (countyName.equals("Csongrád")) cityName = "Szeged";
            else if (countyName.equals("Tolna")) cityName = "Szekszárd";
            else if (countyName.equals("Fejér")) cityName = "Székesfehérvár";
            else if (countyName.equals("Jász-Nagykun-Szolnok")) cityName = "Szolnok";
            else if (countyName.equals("Vas")) cityName = "Szombathely";
            else if (countyName.equals("Komárom-Esztergom")) cityName = "Tatabánya";
            else if (countyName.equals("Veszprém")) cityName = "Veszprém";
            else if (countyName.equals("Zala")) cityName = "Zalaegerszeg";
        }
        rv.setTextViewText(R.id.countyText, cityName);
        // Fetches current weather for cityName asynchronously. This method returns before the
        // callback, so the callback's changes to the captured rv reach the widget in a second
        // updateAppWidget.
        new WeatherGetterAsyncTask(context, new WeatherGetterAsyncTask.WeatherGetterCompleteListener() {
            @Override
            public void onWeatherGetterComplete() {
                SharedPreferences sp = context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
                String resultString = sp.getString("now", null);
                if (resultString != null) {
                    try {
                        // Short weekday and 24-hour time in the Hungarian locale, taken when the
                        // callback runs.
                        SimpleDateFormat sdf = new SimpleDateFormat("E HH:mm", new Locale("hu"));
                        Gson gson = new Gson();
                        WeatherObject weatherObject = gson.fromJson(resultString, WeatherObject.class);
                        String iconName = weatherObject.weather.get(0).icon;
                        rv.setImageViewResource(R.id.bg_image, chooseBackground(iconName));
                        // Math.round rounds half up, e.g. 21.6 shows "22°" and -0.4 shows "0°".
                        rv.setTextViewText(R.id.now, (int) Math.round(weatherObject.main.temp) + "°");
                        rv.setTextViewText(R.id.updatedText, "Welroro (" + sdf.format(Calendar.getInstance().getTime()) + ")");
                        appWidgetManager.updateAppWidget(id, rv);
                    } catch (Exception ignored) {
                    }
                }
            }

            // On error nothing is drawn, so the forecast part stays as already pushed.
            @Override
            public void onWeatherGetterError() {

            }
        }, cityName).execute();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        SharedPreferences sp = context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
        String result = sp.getString("nol", null);
        // Reads newOptions, which are the options stored for this id when the system calls, or
        // the size that handleTouchWiz estimates from the spans.
        int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        RemoteViews rv;
        // Same 120 dp threshold as onUpdate, but only this one widget is redrawn.
        if (height >= 120) {
            rv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_3days_resized);
        } else {
            rv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_3days);
        }
        if (result != null) {
            updateView(result, rv, context, appWidgetManager, appWidgetId, false);
        } else {
            new NolGetterAsyncTask(context, rv, appWidgetManager, appWidgetId, this).execute();
        }
        rv.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Builds an options bundle from the span extras and reuses onAppWidgetOptionsChanged; missing
     * extras default to 0 and are rejected by the check below.
     */
    private void handleTouchWiz(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int appWidgetId = intent.getIntExtra("widgetId", 0);
        int spanX = intent.getIntExtra("widgetspanx", 0);
        int spanY = intent.getIntExtra("widgetspany", 0);
        if (appWidgetId > 0 && spanX > 0 && spanY > 0) {
            Bundle newOptions = new Bundle();
            // Estimates 74 dp per cell. spanY 2 gives 148, which picks the taller layout, while
            // spanY 1 gives 74 and keeps the base one.
            newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 74 * spanY);
            newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 74 * spanX);
            onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                    newOptions);
        }
    }

    /**
     * Each later match overwrites the earlier value, and an unmatched code keeps sunny. 01d or 02d
     * gives sunshine, and from 18:00 by the device clock it gives sunset instead. A null iconName
     * throws, which the weather callback's catch absorbs.
     */
    public int chooseBackground(String iconName) {
        int background = R.drawable.sunny;

        if (iconName.equals("01d") || iconName.equals("02d"))
            background = R.drawable.p_sunshine;
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 17 && (iconName.equals("01d") || iconName.equals("02d")))
            background = R.drawable.p_sunset;
        if (iconName.equals("01n") || iconName.equals("02n"))
            background = R.drawable.p_nightclear;
        if (iconName.equals("03d"))
            background = R.drawable.p_scattered;
        if (iconName.equals("04d"))
            background = R.drawable.p_broken2;
        if (iconName.equals("03n") || iconName.equals("04n"))
            background = R.drawable.p_nightcloudy2;
        if (iconName.equals("11d"))
            background = R.drawable.p_shower;
        if (iconName.equals("09d") || iconName.equals("10d"))
            background = R.drawable.p_rain;
        if (iconName.equals("09n") || iconName.equals("10n"))
            background = R.drawable.p_nightrain;
        if (iconName.equals("11n"))
            background = R.drawable.p_tstorm;
        if (iconName.equals("13d"))
            background = R.drawable.p_snow;
        if (iconName.equals("13n"))
            background = R.drawable.p_nightsnow2;
        if (iconName.equals("50d"))
            background = R.drawable.p_fog2;
        if (iconName.equals("50n"))
            background = R.drawable.p_nightfog;
        return background;
    }
}
