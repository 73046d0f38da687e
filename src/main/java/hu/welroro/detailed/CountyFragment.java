/*
 * Shows one of two forecast texts, a per-county forecast and a nationwide detailed forecast, and
 * uses a pair of toggle buttons as a radio group to switch between them. Both texts are read from
 * the "hu.welroro" shared preferences. The owning MainActivity fills them when asked through
 * requestCountyUpdate or requestDetailedUpdate, and then reports back through callback. County
 * text appears only once both the parsed county list and the closest city from locationCallback
 * exist, so either one arriving can trigger the render. Swipe-to-refresh repeats the request for
 * whichever mode is checked.
 */
package hu.welroro.detailed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import hu.welroro.CallbackFragment;
import hu.welroro.MainActivity;
import hu.welroro.R;
import hu.welroro.utils.City;
import hu.welroro.utils.WeatherDayUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CountyFragment extends Fragment implements CallbackFragment,
        SwipeRefreshLayout.OnRefreshListener
{
    private MainActivity activity;
    private ToggleButton countyButton;
    private SharedPreferences prefs;
    private ToggleButton detailedButton;
    private ProgressBar progress;
    private City closestCity;
    private TextView weatherText;
    private AdView mAdView;
    private ArrayList<CountyObject> countylist;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Shared by all instances; it parses the stored county day string, which must match yyyy-MM-dd
     * with no time part.
     */
    private static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_county, container, false);

        weatherText   = rootView.findViewById(R.id.weatherTextView);
        // Lets links inside the rendered HTML be tapped, such as the chart link added to the
        // detailed forecast.
        weatherText.setMovementMethod(LinkMovementMethod.getInstance());

        countyButton  = rootView.findViewById(R.id.countyButton);
        detailedButton= rootView.findViewById(R.id.detailedButton);
        progress      = rootView.findViewById(R.id.weatherTextProgress);
        countylist    = new ArrayList<>();

        activity      = (MainActivity) getActivity();
        // Done after the views and activity are assigned, because locationCallback reads
        // countyButton and activity.
        activity.registerAsLocationListener(this);
        prefs         = getActivity().getSharedPreferences("hu.welroro",
                Context.MODE_PRIVATE);

        // A click flips the toggle, so a click on an already checked button arrives here
        // unchecked; the else branch rechecks it, so a checked button cannot be switched off by
        // tapping it again.
        countyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (countyButton.isChecked())
                {
                    countyButton.setChecked(true);
                    detailedButton.setChecked(false);
                    MainActivity activity = (MainActivity)getActivity();
                    if (activity != null)
                    {
                        progress.setVisibility(View.VISIBLE);
                        weatherText.setVisibility(View.GONE);
                        // Today's cached county data is rendered at once with flag -2; otherwise
                        // the activity fetches it and answers through callback.
                        if (isCountyDetailedPresentInPrefs(prefs))
                            loadDetailedView(-2);
                        else
                            activity.requestCountyUpdate(CountyFragment.this, false);
                    }
                }
                else
                    countyButton.setChecked(true);
            }
        });

        detailedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (detailedButton.isChecked())
                {
                    detailedButton.setChecked(true);
                    countyButton.setChecked(false);
                    MainActivity activity = (MainActivity)getActivity();
                    if (activity != null)
                    {
                        progress.setVisibility(View.VISIBLE);
                        weatherText.setVisibility(View.GONE);
                        // The detailed text is always requested, with no cache check, unlike the
                        // county branch.
                        activity.requestDetailedUpdate(CountyFragment.this, false);
                    }
                }
                else
                    detailedButton.setChecked(true);
            }
        });

        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        mAdView = rootView.findViewById(R.id.adView);
        // Ads are requested only when the layout has an ad view; the activity later calls showAds.
        if (mAdView != null)
            activity.registerAsAdMobListener(this);

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        SharedPreferences prefs = getActivity().getSharedPreferences("hu.welroro",
                Context.MODE_PRIVATE);

        // Makes the same cache-or-fetch choice as a county click, whichever toggle is checked;
        // loadDetailedView then renders according to the checked mode.
        if (isCountyDetailedPresentInPrefs(prefs))
            loadDetailedView(-2);
        else
        {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null)
                activity.requestCountyUpdate(this, false);
        }
    }

    /**
     * Returns true only when the stored day parses and WeatherDayUtils.isToday accepts it; a
     * missing key, an unparsable string or an older day all return false, which leads to a
     * download.
     */
    private boolean isCountyDetailedPresentInPrefs(SharedPreferences prefs)
    {
        String value = prefs.getString(CountyObject.COUNTYDETAILSDAY, null);
        if (value == null)
            return false;

        Calendar cal = null;
        try {
            Calendar parsed = Calendar.getInstance();
            parsed.setTime(sdf.parse(value));
            cal = parsed;
        }
        catch (ParseException e)
        {
            Log.e(CountyFragment.class.getCanonicalName(),
                    "The day string is in an invalid format", e);
        }

        // cal stays null when parsing failed, which counts as not present.
        return cal != null && WeatherDayUtils.isToday(cal);
    }

    /**
     * The result is forwarded unchanged as the flag that loadDetailed checks.
     */
    @Override
    public void callback(int result)
    {
        loadDetailedView(result);
    }

    /**
     * Picks the mode from countyButton at render time, not from which request was made, so
     * switching modes during a download renders the newly chosen mode from preferences.
     */
    private void loadDetailedView(int detailedFlag)
    {
        progress.setVisibility(View.GONE);
        weatherText.setVisibility(View.VISIBLE);

        if (countyButton.isChecked())
            loadCountyDetailed();
        else
            loadDetailed(detailedFlag);
    }

    /**
     * Rebuilds countylist from the stored envelope; if nothing is stored, the previous list is
     * kept.
     */
    private void loadCountyDetailed()
    {
        swipeLayout.setRefreshing(false);
        if (getActivity() == null)
            return;

        SharedPreferences prefs = getActivity().getSharedPreferences("hu.welroro",
                Context.MODE_PRIVATE);

        String content = prefs.getString(CountyObject.COUNTYDETAILS, null);
        if (content != null)
        {
            try
            {
                JSONObject data = new JSONObject(content);
                // The county map sits three levels down, at data.data.data, one level below the
                // data.data object whose meta.day CountyGetterAsyncTask stores.
                for (int i=0; i<3; i++)
                    data = data.getJSONObject("data");

                Gson gson = new Gson();
                // With Object.class as the target, Gson turns a JSON object into a Map, giving one
                // entry per county name.
                Map<String, Object> map = (Map<String, Object>) gson.fromJson(data.toString(), Object.class);
                countylist.clear();
                for (String key : map.keySet())
                {
                    CountyObject county = new CountyObject();
                    // Each value must be a string; any other JSON type throws here, and the catch
                    // below ends the loop, leaving only the counties added so far.
                    county.text = (String) map.get(key);
                    county.name = key;
                    countylist.add(county);
                }
            }
            catch (Exception e)
            {
                //no county details avail
            }
        }

        // Without a closest city the list is kept but nothing is shown; locationCallback renders
        // it once the city arrives.
        if (closestCity != null)
            setLocalizedWeatherText();
    }

    /**
     * Shows the stored detailed HTML only for flags 0, -1 and -2; any other flag, or no stored
     * text, leaves the current text in place.
     */
    private void loadDetailed(int detailedFlag)
    {
        swipeLayout.setRefreshing(false);
        if (getActivity() == null)
            return;

        SharedPreferences prefs = getActivity().getSharedPreferences("hu.welroro",
                Context.MODE_PRIVATE);

        String textString = prefs.getString("detailedweather", null);
        if (detailedFlag == 0 && textString != null)
            weatherText.setText(Html.fromHtml(textString));

        if (detailedFlag == -1 && textString != null)
            weatherText.setText(Html.fromHtml(textString));

        if (detailedFlag == -2 && textString != null)
            weatherText.setText(Html.fromHtml(textString));
    }

    /**
     * Only the activity's closest city is used, not the coordinates, and the text is refreshed
     * only in county mode.
     */
    @Override
    public void locationCallback(double lat, double lon, boolean ineov)
    {
        closestCity = activity.getClosestCity();
        if (countyButton.isChecked())
            setLocalizedWeatherText();
    }

    @Override
    public void showAds(Bundle adsBundle)
    {
        if (mAdView != null)
        {
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // A non-null adsBundle is attached as AdMob network extras; null gives a default
            // request.
            if (adsBundle != null)
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, adsBundle);
            AdRequest adRequest = adRequestBuilder.build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Looks for the county whose name equals the closest city's county; with no match or an empty
     * list, the view is left unchanged.
     */
    private void setLocalizedWeatherText()
    {
        if (!countylist.isEmpty())
        {
            for (CountyObject county : countylist)
            {
                if (county.name.equals(closestCity.county))
                {
                    // Starts with an issue-date line when the day is stored; otherwise it clears
                    // the view so the appends below start from empty.
                    String day = prefs.getString(CountyObject.COUNTYDETAILSDAY, null);
                    if (day != null)
                        weatherText.setText(Html.fromHtml("<p><b><i>kiadva: " + day + "</i></b></p><p/>"));
                    else
                        weatherText.setText("");

                    // Cities whose name contains Budapest get a Budapest heading instead of the
                    // county heading.
                    if (closestCity.name.contains("Budapest"))
                        weatherText.append(Html.fromHtml("<p><b><i>Az EWS véleménye Budapest legvalószínűbb időjárásáról.</i></b></p><p/>"));
                    else
                        weatherText.append(Html.fromHtml("<p><b><i>Az EWS véleménye " + county.name + " megye legvalószínűbb időjárásáról.</i></b></p><p/>"));
                    // The county text is appended as plain text, not parsed as HTML.
                    weatherText.append(county.text);

                    break;
                }
            }
        }

    }

    /**
     * Passes true, where the button and onStart paths pass false, for the mode currently checked.
     */
    @Override
    public void onRefresh()
    {
        if (countyButton.isChecked())
            activity.requestCountyUpdate(this, true);
        else
            activity.requestDetailedUpdate(this, true);
    }
}
