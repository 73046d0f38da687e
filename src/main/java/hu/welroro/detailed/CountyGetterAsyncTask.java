/*
 * Downloads the county forecast in the background through APIClient and caches it in the
 * "hu.welroro" shared preferences for CountyFragment to read. doInBackground stores the whole
 * envelope as JSON together with the issue day taken from data.data.meta.day. It returns 0 on
 * success, or -1 when the envelope is null or anything throws. onPostExecute, on the main thread,
 * turns that code into a complete or error call on the listener.
 */
package hu.welroro.detailed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import hu.welroro.utils.APIClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class CountyGetterAsyncTask extends AsyncTask<String, Integer, Integer>
{
    CountyGetterCompleteListener listener;
    Context context;
    Document doc;

    public CountyGetterAsyncTask(Context applicationContext, CountyGetterCompleteListener listener)
    {
        this.context  = applicationContext;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... urls)
    {
        try
        {
            APIClient apiClient = new APIClient();
            JSONObject envelope = apiClient.envelopeParse(apiClient.fetchmegye(context));
            if (envelope != null)
            {
                String day = getDayFromMeta(envelope);

                String jsonStrCountyDetailed = envelope.toString();
                // commit writes synchronously, so the stored values are in place before
                // onPostExecute notifies the listener. When day is null, putString with null
                // removes the day key, and the fragment then treats the cache as absent.
                context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE)
                        .edit()
                        .putString(CountyObject.COUNTYDETAILS, jsonStrCountyDetailed)
                        .putString(CountyObject.COUNTYDETAILSDAY, day)
                        .commit();
            }
            else
                return -1;
        }
        catch(Exception e)
        {
            return -1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        if (result != 0)
            listener.onCountyGetterError();
        else
            listener.onCountyGetterComplete();
    }

    public interface CountyGetterCompleteListener
    {
        public void onCountyGetterComplete();
        public void onCountyGetterError();
    }

    /**
     * Returns null when any step of the path is missing or not of the expected type.
     */
    private String getDayFromMeta(JSONObject document)
    {
        try
        {
            return document
                .getJSONObject("data")
                .getJSONObject("data")
                .getJSONObject("meta")
                .getString("day");
        }
        catch (JSONException e)
        {
            Log.e(CountyGetterAsyncTask.class.getCanonicalName(),
                    "The received JSON is not in the expected format.");
            return null;
        }
    }
}
