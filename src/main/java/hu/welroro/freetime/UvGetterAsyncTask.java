/*
 * Fetches UV data on a background thread through APIClient and stores the unwrapped JSON under
 * "uv" in the "hu.welroro" preferences. It then reports to its listener on the main thread.
 * doInBackground returns 0 after storing and -1 on a null result or any exception. onPostExecute
 * calls onUvGetterComplete for 0 and onUvGetterError for anything else.
 */
package hu.welroro.freetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import hu.welroro.utils.APIClient;

import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class UvGetterAsyncTask extends AsyncTask<String, Integer, Integer>
{

	UvGetterCompleteListener listener;
	Context context;
	Document doc;

	public UvGetterAsyncTask(Context context, UvGetterCompleteListener wscListener)
	{
		this.context = context;
		this.listener = wscListener;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params)
	{

        APIClient apiClient;
        try
        {
            apiClient = new APIClient();
            JSONObject jo = apiClient.envelopeParse(apiClient.fetchuv(context));
            if(jo != null) {
                String jsonString = jo.toString();

                //store it in sharedpreferences
                SharedPreferences prefs = context.getSharedPreferences(
                        "hu.welroro", Context.MODE_PRIVATE);
                // commit() writes synchronously on this background thread, so the new value is
                // stored before onPostExecute notifies the listener.
                prefs.edit().putString("uv",
                        jsonString).commit();
                return 0;
            }  else {
                return -1;
            }
        }
        catch (Exception e)
        {
            //return error
            return -1;
        }
	}

	@Override
	protected void onPostExecute(Integer result)
	{
        super.onPostExecute(result);

		if (result != 0)
			listener.onUvGetterError();
		else
		{
			// notify the registered listener
			listener.onUvGetterComplete();
		}
	}

	public interface UvGetterCompleteListener
	{
		public void onUvGetterComplete();

		public void onUvGetterError();
	}

}
