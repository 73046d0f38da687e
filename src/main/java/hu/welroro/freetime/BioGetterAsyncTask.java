/*
 * Downloads the bio text with APIClient on a background thread and stores the parsed envelope JSON
 * under "bio" with its reference day under "bioday". The success/failure flow mirrors the forecast
 * task: 0 or -1 from doInBackground, then one listener call in onPostExecute. Unlike that task, a
 * missing day counts as failure, so nothing is written.
 */
package hu.welroro.freetime;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import hu.welroro.utils.APIClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class BioGetterAsyncTask extends AsyncTask<String, Integer, Integer> {

	Document doc;
	Context context;
	BioGetterCompleteListener listener;
	
	public interface BioGetterCompleteListener {
		public void onBioGetterComplete();
		public void onBioGetterError();
	}
	
	public BioGetterAsyncTask(Context context, BioGetterCompleteListener listener) {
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
				json = ac.fetchbio(context);
				// A null result from envelopeParse takes the else branch and reports an error
				// without touching the stored data.
				jsonObject = ac.envelopeParse(json);
				if(jsonObject != null) {
					String refday = getDayFromMeta(jsonObject);
					// Without its day the text can't be shown, so the cached one is kept.
					if (refday == null) return -1;
					String strbio = jsonObject.toString();
					// save
					context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE).edit()
									.putString("bio", strbio)
									.putString("bioday", refday)
									.commit();
				} else {
					return -1;
				}
			} catch (Exception e) {
				// Network, parsing and storage errors all become -1, so the listener sees a single
				// error callback.
				return -1;
			}
		
					
		return 0;
	}
	 
	 /**
	  * Runs on the UI thread; result 0 calls complete, anything else calls error, never both.
	  */
	 @Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if(result != 0) {
			listener.onBioGetterError();
			return;
		}
		listener.onBioGetterComplete();
	}
	 
	/**
	 * Reads data.data.meta.day; a missing level or field is logged and yields null.
	 */
	private String getDayFromMeta(JSONObject jsonObject) {
		try {
			JSONObject day = jsonObject.getJSONObject("data").getJSONObject("data").getJSONObject("meta");
			return day.getString("day");
		} catch (JSONException e) {
			Log.e(BioGetterAsyncTask.class.getCanonicalName(), "The received JSON is not in the expected format.");
		}
		
		return null;
	}
}
