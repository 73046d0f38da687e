/*
 * Shows one of three cached datasets (UV, water levels, biometeorology) in a single container,
 * chosen by three toggle buttons that behave as a radio group. Tapping a button clears the
 * container, shows the progress bar and asks MainActivity for fresh data. The activity later calls
 * callback(), which hides the progress bar and renders whichever button is checked from the JSON
 * stored under "uv", "water" or "bio" in the "hu.welroro" preferences. Swipe-to-refresh sends the
 * same requests with the flag set to true. onCreateView must run before callback, onRefresh or
 * showAds, because those use the views it looks up.
 */
package hu.welroro.freetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import hu.welroro.detailed.CountyFragment;
import hu.welroro.utils.WeatherDayUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Screen with three mutually exclusive views (UV, water, bio) that render JSON cached in the
 * "hu.welroro" preferences. The activity fetches data and calls callback() when it is stored.
 */
public class FreetimeFragment extends Fragment implements CallbackFragment, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Container that holds at most one inflated result view; every load method empties it before
     * adding its own view.
     */
    private LinearLayout weatherStub;
    private ToggleButton uvButton, waterButton, bioButton;
    /**
     * Cached in onCreateView and used by the load methods and onRefresh without a null check.
     */
    private MainActivity activity;
    private SharedPreferences prefs;
    private SwipeRefreshLayout swipeLayout;
    private ProgressBar progress;
    /**
     * Ad banner found in onCreateView and loaded only through showAds.
     */
    private AdView mAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_freetime, container, false);

        weatherStub = v.findViewById(R.id.weatherStub);

        uvButton = v.findViewById(R.id.uvButton);
        waterButton = v.findViewById(R.id.waterButton);
        bioButton = v.findViewById(R.id.bioButton);
        progress = v.findViewById(R.id.weatherTextProgress);

        activity = (MainActivity) getActivity();

        // A ToggleButton flips its checked state before onClick runs, so isChecked() being true
        // means this tap just turned it on. The else branch checks it again, so tapping the active
        // button never leaves all three unchecked.
        uvButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(uvButton.isChecked())
                        {
                            uvButton.setChecked(true);
                            waterButton.setChecked(false);
                            bioButton.setChecked(false);
                            MainActivity activity = (MainActivity) getActivity();
                            if (activity != null)
                            {
                                progress.setVisibility(View.VISIBLE);
                                weatherStub.setVisibility(View.GONE);
                                // Old content is dropped so that only the progress bar is visible
                                // until the activity answers through callback().
                                weatherStub.removeAllViews();
                                // Passes false here, while a swipe refresh passes true for the
                                // same request.
                                activity.requestUVUpdate(FreetimeFragment.this, false);
                            }
                        }
                        else
                        {
                            uvButton.setChecked(true);
                        }
                    }
                }
        );

        waterButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(waterButton.isChecked())
                        {
                            waterButton.setChecked(true);
                            uvButton.setChecked(false);
                            bioButton.setChecked(false);
                            MainActivity activity = (MainActivity) getActivity();
                            if (activity != null)
                            {
                                progress.setVisibility(View.VISIBLE);
                                weatherStub.setVisibility(View.GONE);
                                weatherStub.removeAllViews();
                                activity.requestWaterUpdate(FreetimeFragment.this, false);
                            }
                        }
                        else
                        {
                            // Tapping the already selected button only restores its checked state
                            // and triggers no request.
                            waterButton.setChecked(true);
                        }
                    }
                }
        );

        bioButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(bioButton.isChecked())
                        {
                            bioButton.setChecked(true);
                            waterButton.setChecked(false);
                            uvButton.setChecked(false);
                            MainActivity activity = (MainActivity) getActivity();

                            if (activity != null)
                            {
                                progress.setVisibility(View.VISIBLE);
                                weatherStub.setVisibility(View.GONE);
                                weatherStub.removeAllViews();

                                // If today's bio data is already cached, it is drawn at once and
                                // the activity is not asked. Otherwise a fetch is requested and
                                // drawing waits for callback().
                                SharedPreferences prefs = getActivity().getSharedPreferences(
                                        "hu.welroro", Context.MODE_PRIVATE);

                                if(isBioPresentInPrefs(prefs)) {
                                    // The -2 is passed as the mode, but loadDetailedView picks the
                                    // view from the checked button, which is bio at this point.
                                    loadDetailedView(-2);
                                }
                                else {
                                    activity.requestBioUpdate(FreetimeFragment.this, false);
                                }
                            }
                        }
                        else
                        {
                            bioButton.setChecked(true);
                        }
                    }
                }
        );
        mAdView = v.findViewById(R.id.adView);
        // Passes this fragment to the activity's ad registration, which is what gives showAds a
        // chance to be called.
        activity.registerAsAdMobListener(this);

        swipeLayout = v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        return v;
    }

    /**
     * Each time the fragment starts it asks for bio data, whichever button is checked. The
     * eventual callback still draws the checked view.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.requestBioUpdate(this, false);
    }

    /**
     * The activity reports completion here. The result code is handed on as the mode, which the
     * drawing code does not read.
     */
    @Override
    public void callback(int result)
    {
        loadDetailedView(result);
    }

    private void loadDetailedView(int mode)
    {
        // Stops the swipe spinner whichever path led here: a button tap, onStart or a
        // pull-to-refresh.
        swipeLayout.setRefreshing(false);
        progress.setVisibility(View.GONE);

        weatherStub.setVisibility(View.VISIBLE);

        // Checks UV first, then water, and otherwise draws bio. So when no button is checked, bio
        // is shown.
        if(uvButton.isChecked()) {
            loadUV();
        }
        else if(waterButton.isChecked()) {
            loadWater();
        } else {
            loadBio();
        }
    }

    private void loadUV()
    {
        SharedPreferences prefs = activity.getSharedPreferences(
                "hu.welroro", Context.MODE_PRIVATE);
        String uvJSONResult = prefs.getString("uv", null);

        // With nothing cached, nothing is drawn, and the container stays visible but keeps its
        // previous content.
        if (uvJSONResult != null) try
        {
            JSONObject wholeDocument = new JSONObject(uvJSONResult);
            // The payload sits three levels deep (data.data.data). A separate copy, wholeDocument,
            // is kept for the issue day at data.data.meta.day.
            JSONObject uvDocument = new JSONObject(uvJSONResult);
            for (int i = 0; i < 3; i++)
                uvDocument = uvDocument.getJSONObject("data");

            Gson gson = new Gson();
            // Gson parses an untyped JSON object into a Map, and its numbers become Double. A
            // stored 5 therefore appears as "5.0", and a missing key appears as "null" through the
            // string concatenation below.
            Map<String, Object> map =
                    (Map<String, Object>) gson.fromJson(uvDocument.toString(), Object.class);

            LinearLayout childView = (LinearLayout) LayoutInflater.from(activity)
                    .inflate(R.layout.loadedview_uv, null, false);
            //prevent duplicates when updating weather data,
            // empty layout before adding child
            weatherStub.removeAllViews();
            weatherStub.addView(childView);

            TextView lastUpdated = childView.findViewById(R.id.lastUpdated);
            // The issue day is shown in bold italics after a fixed label. If the meta path is
            // missing, the exception ends drawing, leaving the view added with no values filled
            // in.
            lastUpdated.setText(Html.fromHtml("<b><i>kiadva: "+
                                                                wholeDocument.getJSONObject("data")
                                                                .getJSONObject("data")
                                                                .getJSONObject("meta")
                                                                .getString("day") + "</i></b>"));
            TextView nw = childView.findViewById(R.id.nw);
            // Each of the seven text views shows one top-level field of the payload map under the
            // same key name.
            nw.setText(map.get("nw") + "");

            TextView sw = childView.findViewById(R.id.sw);
            sw.setText(map.get("sw") + "");

            TextView mid = childView.findViewById(R.id.mid);
            mid.setText(map.get("mid") + "");

            TextView ne = childView.findViewById(R.id.ne);
            ne.setText(map.get("ne") + "");

            TextView se = childView.findViewById(R.id.se);
            se.setText(map.get("se") + "");

            TextView avg = childView.findViewById(R.id.avg);
            avg.setText(map.get("avg") + "");

            TextView max = childView.findViewById(R.id.max);
            max.setText(map.get("max") + "");
        }
        catch (Exception e)
        {
        }
    }

    private void loadWater()
    {
        SharedPreferences prefs = activity.getSharedPreferences(
                "hu.welroro", Context.MODE_PRIVATE);
        String vpJSONResult = prefs.getString("water", null);

        if (vpJSONResult != null) try
        {
            JSONObject wholeDocument = new JSONObject(vpJSONResult);
            // The water payload is unwrapped three levels deep, just like the UV payload.
            JSONObject waterDocument = new JSONObject(vpJSONResult);
            for (int i = 0; i < 3; i++)
                waterDocument = waterDocument.getJSONObject("data");

            Gson gson = new Gson();
            // The top-level keys are category names. Each maps station names to objects holding
            // string fields. All parsing happens before the container is cleared, so a parse
            // failure leaves the earlier content on screen.
            Map<String, Object> map = (Map<String, Object>) gson.fromJson(waterDocument.toString(), Object.class);
            ArrayList<WaterObject> danubeList = new ArrayList<WaterObject>();
            ArrayList<WaterObject> tiszaList = new ArrayList<WaterObject>();
            ArrayList<WaterObject> dunantulList = new ArrayList<WaterObject>();
            ArrayList<WaterObject> tiszantulList = new ArrayList<WaterObject>();
            ArrayList<WaterObject> lakeList = new ArrayList<WaterObject>();
            ArrayList<WaterObject> seaList = new ArrayList<WaterObject>();

            Set<String> keys = map.keySet();

            //parsing.. lots of it
            for (String key : keys)
            {
                // If a category value is not a JSON object, the cast throws, and the catch below
                // abandons the whole render.
                Map<String, Object> stations = (Map<String, Object>) map.get(key);
                Set<String> stationNames = stations.keySet();
                for (String stationName : stationNames)
                {
                    WaterObject wo = new WaterObject();
                    Map<String, Object> fields = (Map<String, Object>) stations.get(stationName);
                    // A value that is missing, a JSON null, or the literal text "null" becomes
                    // "-". A numeric value would arrive as a Double and make this String cast
                    // throw, abandoning the render.
                    String cm = (String) fields.get("cm");
                    if(cm == null || cm.equals("null")) {
                        wo.cm = "-";
                    } else {
                        wo.cm = cm;
                    }
                    String temp_air = (String) fields.get("temp_air");
                    if(temp_air == null || temp_air.equals("null")) {
                        wo.temp_air = "-";
                    } else {
                        wo.temp_air = temp_air;
                    }
                    String temp_water = (String) fields.get("temp_water");
                    if(temp_water == null || temp_water.equals("null")) {
                        wo.temp_water = "-";
                    } else {
                        wo.temp_water = temp_water;
                    }
                    wo.name = stationName;
                    // Categories are matched by their exact text, including accents. Stations
                    // under any other key are parsed but not placed in any table.
                    if(key.equals("DUNA"))
                        danubeList.add(wo);
                    else if(key.equals("TISZA"))
                        tiszaList.add(wo);
                    else if(key.equals("DUNÁNTÚLI KIS FOLYÓK"))
                        dunantulList.add(wo);
                    else if(key.equals("TISZÁNTÚLI KIS FOLYÓK"))
                        tiszantulList.add(wo);
                    else if(key.equals("MAGYAR TAVAK"))
                        lakeList.add(wo);
                    else if(key.equals("TENGEREK"))
                        seaList.add(wo);
                }
            }
            LinearLayout childView = (LinearLayout) LayoutInflater.from(activity)
                    .inflate(R.layout.loadedview_water, null, false);
            //prevent duplicates when updating weather data,
            // empty layout before adding child
            weatherStub.removeAllViews();
            weatherStub.addView(childView);

            TextView lastUpdated = childView.findViewById(R.id.lastUpdated);
            lastUpdated.setText(Html.fromHtml("<b><i>kiadva: "+
                    wholeDocument.getJSONObject("data")
                            .getJSONObject("data")
                            .getJSONObject("meta")
                            .getString("day") + "</i></b>"));

            TableLayout danubeTable = childView.findViewById(R.id.danubeTable);
            TableLayout tiszaTable = childView.findViewById(R.id.tiszaTable);
            TableLayout dunantulTable = childView.findViewById(R.id.dunantulTable);
            TableLayout tiszantulTable = childView.findViewById(R.id.tiszantulTable);
            TableLayout lakeTable = childView.findViewById(R.id.lakeTable);
            TableLayout seaTable = childView.findViewById(R.id.seaTable);

            // Each station becomes one row: its name on the left and, right-aligned, level and
            // water temperature. For example, cm "312" with temp_water "-" shows as "312 cm, -
            // °C". Rows follow the map's iteration order.
            for (WaterObject wo : danubeList)
            {
                TableRow tableRow = new TableRow(activity);
                TextView tvName = new TextView(activity);
                tvName.setText(wo.name);
                TextView tvLevel = new TextView(activity);
                tvLevel.setText(wo.cm + " cm, " + wo.temp_water + " °C");
                tvLevel.setGravity(Gravity.RIGHT);
                tableRow.addView(tvName);
                tableRow.addView(tvLevel);
                danubeTable.addView(tableRow, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
            }
            // The remaining five loops build rows in the same format, each into its own category
            // table.
            for (WaterObject wo : tiszaList)
            {
                TableRow tableRow = new TableRow(activity);
                TextView tvName = new TextView(activity);
                tvName.setText(wo.name);
                TextView tvLevel = new TextView(activity);
                tvLevel.setText(wo.cm + " cm, " + wo.temp_water + " °C");
                tvLevel.setGravity(Gravity.RIGHT);
                tableRow.addView(tvName);
                tableRow.addView(tvLevel);
                tiszaTable.addView(tableRow, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
            }
            for (WaterObject wo : dunantulList)
            {
                TableRow tableRow = new TableRow(activity);
                TextView tvName = new TextView(activity);
                tvName.setText(wo.name);
                TextView tvLevel = new TextView(activity);
                tvLevel.setText(wo.cm + " cm, " + wo.temp_water + " °C");
                tvLevel.setGravity(Gravity.RIGHT);
                tableRow.addView(tvName);
                tableRow.addView(tvLevel);
                dunantulTable.addView(tableRow, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
            }
            for (WaterObject wo : tiszantulList)
            {
                TableRow tableRow = new TableRow(activity);
                TextView tvName = new TextView(activity);
                tvName.setText(wo.name);
                TextView tvLevel = new TextView(activity);
                tvLevel.setText(wo.cm + " cm, " + wo.temp_water + " °C");
                tvLevel.setGravity(Gravity.RIGHT);
                tableRow.addView(tvName);
                tableRow.addView(tvLevel);
                tiszantulTable.addView(tableRow, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
            }
            for (WaterObject wo : lakeList)
            {
                TableRow tableRow = new TableRow(activity);
                TextView tvName = new TextView(activity);
                tvName.setText(wo.name);
                TextView tvLevel = new TextView(activity);
                tvLevel.setText(wo.cm + " cm, " + wo.temp_water + " °C");
                tvLevel.setGravity(Gravity.RIGHT);
                tableRow.addView(tvName);
                tableRow.addView(tvLevel);
                lakeTable.addView(tableRow, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
            }
            // Sea stations go into seaTable. If a table id is missing from the layout, the null
            // table throws, and the rows from there on are not drawn.
            for (WaterObject wo : seaList)
            {
                TableRow tableRow = new TableRow(activity);
                TextView tvName = new TextView(activity);
                tvName.setText(wo.name);
                TextView tvLevel = new TextView(activity);
                tvLevel.setText(wo.cm + " cm, " + wo.temp_water + " °C");
                tvLevel.setGravity(Gravity.RIGHT);
                tableRow.addView(tvName);
                tableRow.addView(tvLevel);
                seaTable.addView(tableRow, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
            }

        }
        catch (Exception e)
        {
        }
    }

    private void loadBio()
    {
        SharedPreferences prefs = activity.getSharedPreferences(
                "hu.welroro", Context.MODE_PRIVATE);
        String bioJSONResult = prefs.getString("bio", null);

        if (bioJSONResult != null) try
        {
            // The bio payload is unwrapped only two levels, so meta and the text body sit directly
            // under data.data.
            JSONObject bioDocument = new JSONObject(bioJSONResult);
            for (int i = 0; i < 2; i++)
                bioDocument = bioDocument.getJSONObject("data");

            LinearLayout childView = (LinearLayout) LayoutInflater.from(activity)
                    .inflate(R.layout.loadedview_bio, null, false);
            //prevent duplicates when updating weather data,
            // empty layout before adding child
            weatherStub.removeAllViews();
            weatherStub.addView(childView);

            // The bio layout supplies the text view with id waterText, which receives the whole
            // bio text.
            TextView tvBioText = childView.findViewById(R.id.waterText);
            tvBioText.setText(Html.fromHtml("<p><b><i>kiadva: "+
                    bioDocument.getJSONObject("meta").getString("day") +
                    "</i></b></p><p/>"));
            tvBioText.append(Html.fromHtml("<p><b><i>Biometeorológia</i></b></p><p/>"));
            // The body is appended as plain text after the two HTML-formatted heading paragraphs.
            tvBioText.append(bioDocument.getString("data"));
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void showAds(Bundle adsBundle) {
        // The bundle, when given, is passed to the AdMob adapter as network extras.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        if (adsBundle != null) {
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, adsBundle);
        }

        AdRequest adRequest = adRequestBuilder.build();
        // Uses the view found in onCreateView, so this must not be called before the view exists.
        mAdView.loadAd(adRequest);
    }

    /**
     * The location reported through the callback interface is ignored here.
     */
    @Override
    public void locationCallback(double lat, double lon, boolean ineov)
    {
        //do nothing
    }

    /**
     * Checks bio first, then UV, and otherwise water. This order differs from loadDetailedView, so
     * with no button checked a refresh asks for water while bio gets drawn.
     */
    @Override
    public void onRefresh()
    {
        //load specific information based on which view is selected
        if(bioButton.isChecked()) {
            activity.requestBioUpdate(this, true);
        }
        else if(uvButton.isChecked()) {
            activity.requestUVUpdate(this, true);
        }
        else {
            activity.requestWaterUpdate(this, true);
        }
    }

    /**
     * Returns true only when the "bioday" string exists, parses as yyyy-MM-dd, and
     * WeatherDayUtils.isToday accepts it. A missing or unparsable day returns false, which leads
     * the caller to request a fetch.
     */
    private boolean isBioPresentInPrefs(SharedPreferences prefs)
    {
        String bioDay = prefs.getString("bioday", null);
        Calendar bioCalendar = null;

        if (bioDay == null)
            return false;

        try
        {
            Calendar parsedCalendar = Calendar.getInstance();
            parsedCalendar.setTime(sdf.parse(bioDay));
            bioCalendar = parsedCalendar;
        }
        catch (ParseException e)
        {
            // The parse failure is logged under CountyFragment's name as the tag, and the method
            // then returns false.
            Log.e(CountyFragment.class.getCanonicalName(), "The day string is in an invalid format", e);
        }
        return (bioCalendar == null) ? false : WeatherDayUtils.isToday(bioCalendar);
    }

    /**
     * Locale.ROOT keeps the parsing of the digit pattern independent of the device locale. One
     * static instance serves every call.
     */
    private static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

}
