/*
 * Shows the cached multi-day forecast as a swipe-to-refresh list. When the view is created, it
 * renders straight from SharedPreferences if the stored forecast day is today; otherwise it asks
 * MainActivity for an update and passes itself along. callback reads the stored JSON and descends
 * three nested "data" objects. It turns each date-keyed entry into a ForecastDay and hands the
 * list to ForecastListAdapter. A pull-to-refresh makes the same activity request with the flag set
 * to true.
 */
package hu.welroro.forecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ForecastFragment extends ListFragment implements CallbackFragment, SwipeRefreshLayout.OnRefreshListener {
	
	private ForecastListAdapter adapter;
	private SwipeRefreshLayout swipeLayout;
	private ProgressBar progress;
	private SharedPreferences prefs;

	/**
	 * Counts retries made after callback hits an IllegalStateException; reset in onCreateView and
	 * capped at three so the retry recursion ends.
	 */
	private int trials;

	/**
	 * Locale.ROOT keeps parsing of the stored yyyy-MM-dd day independent of the device locale.
	 */
	private static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup rootView = ((ViewGroup) inflater.inflate(
				R.layout.fragment_forecast, container, false));
		progress = rootView.findViewById(R.id.listProgress);
		adapter = new ForecastListAdapter(getActivity());
		prefs = getActivity().getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
		
		setListAdapter(adapter);
		
		swipeLayout = rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		
		trials = 0;
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		MainActivity act = (MainActivity)getActivity();
		
		if(act != null) {
			if(isForecastPresentInPrefs(prefs)) {
				// callback never reads its argument, so -2 only marks this path that renders from
				// the cache.
				callback(-2);
			} else {
				act.requestForecastUpdate(this, false);
			}
		}
	}
	
	@Override
	public void callback(int result) {
		try {
			// The spinner stops and the list is shown even when nothing parses, so an empty list
			// replaces the progress bar rather than leaving it spinning.
			swipeLayout.setRefreshing(false);
			progress.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
			
			String weatherJSON = prefs.getString("14dayforecast", null);
			
			ArrayList<ForecastDay> daysForListAdapter = new ArrayList<>();
			
			if(weatherJSON != null) {
				try {
					JSONObject whole = new JSONObject(weatherJSON);
					// The day map sits under data.data.data; a missing level throws JSONException,
					// which the catch below swallows, leaving the list empty.
					for(int i = 0; i < 3; i++) {
						whole = whole.getJSONObject("data");
					}
		
					Gson g = new Gson();
					
					// Gson turns Object.class into nested maps and the cast is unchecked; a
					// non-string value fails at the field assignment and lands in the catch, so
					// days added before it are still shown.
					Map<String, Map<String, String>> df = (Map<String, Map<String, String>>) g.fromJson(whole.toString(), Object.class);
		
					Map<String, String> day;
					ForecastDay forecastRepresentation;
					String dateInStringRepresentation;
					
					// Each key is a yyyy-MM-dd day; map order does not matter because the adapter
					// sorts the days.
					for (Iterator<String> iterator = df.keySet().iterator(); iterator.hasNext();) {
						
						dateInStringRepresentation = iterator.next();
						day = df.get(dateInStringRepresentation);
						forecastRepresentation = new ForecastDay();
						
						forecastRepresentation.temp_min = day.get("temp_min");
						forecastRepresentation.temp_max = day.get("temp_max");
						forecastRepresentation.modality = day.get("modality");
						forecastRepresentation.date = dateInStringRepresentation;
						
						daysForListAdapter.add(forecastRepresentation);
					}
				} catch (Exception ignored) {}
			}
			
			// addDays replaces the adapter's list instead of appending, so repeated callbacks do
			// not duplicate rows.
			adapter.addDays(daysForListAdapter);
			adapter.notifyDataSetChanged();
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
			
		} catch(IllegalStateException e) {
			MainActivity act = (MainActivity)getActivity();
			if(act != null && prefs != null && trials < 3) {
				trials++;
				
				if(isForecastPresentInPrefs(prefs)) {
					callback(-2);
				} else {
					act.requestForecastUpdate(this, false);
				}
			}
		}
	}
	
	@Override
	public void onRefresh() {
		MainActivity act = (MainActivity)getActivity();
		
		if(act != null) {
			act.requestForecastUpdate(this, true);
		}
	}

	@Override
	public void showAds(Bundle adsBundle) {
		
	}

	@Override
	public void locationCallback(double lat, double lon, boolean ineov) {
		
	}

	/**
	 * True only when "forecastday" exists, parses, and is today; a parse failure is logged and
	 * counts as absent, which makes the caller request a fresh download.
	 */
	private boolean isForecastPresentInPrefs(SharedPreferences prefs) {
		Calendar prefForecastDate = null;
		String preffedforecastday = prefs.getString("forecastday", null);
		if (preffedforecastday == null) {
			return false;
		}
		try {
			Calendar parsed = Calendar.getInstance();
			parsed.setTime(sdf.parse(preffedforecastday));
			prefForecastDate = parsed;
		} catch (ParseException e) {
			Log.e(CountyFragment.class.getCanonicalName(), "The day string is in an invalid format", e);
		}
		return prefForecastDate != null && WeatherDayUtils.isToday(prefForecastDate);
	}
}
