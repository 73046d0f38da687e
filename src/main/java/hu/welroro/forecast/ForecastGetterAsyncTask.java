/*
 * Downloads the forecast with APIClient on a background thread and stores the parsed envelope JSON
 * and its first day in the "hu.welroro" preferences. These are the "14dayforecast" and
 * "forecastday" keys that ForecastFragment reads. doInBackground returns 0 on success and -1 on
 * any failure. onPostExecute turns that code into exactly one listener call on the UI thread.
 */
package hu.welroro.forecast;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import hu.welroro.utils.APIClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class ForecastGetterAsyncTask extends AsyncTask<String, Integer, Integer> {

	Document doc;
	Context context;
	ForecastGetterCompleteListener listener;
	
	public interface ForecastGetterCompleteListener {
		public void onForecastGetterComplete();
		public void onForecastGetterError();
	}
	
	public ForecastGetterAsyncTask(Context context, ForecastGetterCompleteListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	 @Override
	protected Integer doInBackground(String... params) {
			try {
				APIClient ac = new APIClient();
				String json = null;
				JSONObject jsonObject = null;
				json = ac.fetch14nap(context);
				jsonObject = ac.envelopeParse(json);
				if(jsonObject != null) {
					// refday can be null here and is still saved; putString with null removes
					// "forecastday", so the fragment later treats the cache as stale and fetches
					// again.
					String refday = getDayFromMeta(jsonObject);
					String str14nap = jsonObject.toString();
					// save
					context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE).edit()
									.putString("14dayforecast", str14nap)
									.putString("forecastday", refday)
									.commit();
				} else {
					return -1;
				}
			} catch (Exception e) {
				// Network, parsing and storage errors all collapse into the same -1 error code.
				return -1;
			}
		
					
		return 0;
	}
	 
	 @Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if(result != 0) {
			listener.onForecastGetterError();
			return;
		}
		listener.onForecastGetterComplete();
	}
	 
	/**
	 * Reads data.data.meta.day_first; a missing level or field is logged and yields null.
	 */
	private String getDayFromMeta(JSONObject jsonObject) {
		try {
			JSONObject day = jsonObject.getJSONObject("data").getJSONObject("data").getJSONObject("meta");
			return day.getString("day_first");
		} catch (JSONException e) {
			Log.e(ForecastGetterAsyncTask.class.getCanonicalName(), "The received JSON is not in the expected format.");
		}
		return null	;
	}
}
