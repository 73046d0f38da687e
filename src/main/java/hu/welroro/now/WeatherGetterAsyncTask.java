/*
 * Downloads the current weather for one Hungarian city as JSON on a background thread and saves
 * its text under "now" in shared preferences. doInBackground strips accents from the name, queries
 * the service, and returns 0 on success or -1 on any exception. onPostExecute then calls the
 * listener's complete or error method on the UI thread. The execute parameters are ignored.
 */
package hu.welroro.now;

import android.content.Context;
import android.os.AsyncTask;

import hu.welroro.utils.City;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;

import org.json.JSONObject;

/**
 * Fetches current weather for one city and stores the raw JSON under "now" in the "hu.welroro"
 * preferences.
 */
public class WeatherGetterAsyncTask extends AsyncTask<String, Integer, Integer>
{
    public interface WeatherGetterCompleteListener
    {
        void onWeatherGetterComplete();
        void onWeatherGetterError();
    }

    private Context context;
    private WeatherGetterCompleteListener listener;
    private String city;
    private String error = null;
    
    public WeatherGetterAsyncTask(Context context, WeatherGetterCompleteListener listener, City c)
    {
        super();
        this.context = context;
        this.listener = listener;

        // A null City becomes an empty name, so the string calls in doInBackground do not throw.
        if (c != null)
        {
            city = c.name;
        }
        else
        {
            city = "";
        }
    }
    
    public WeatherGetterAsyncTask(Context context, WeatherGetterCompleteListener listener, String city)
    {
        super();
        this.context = context;
        this.listener = listener;
        this.city = city;
    }
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    /**
     * Reads the whole body line by line, joining the lines with newlines, then parses it. A body
     * that is not a JSON object makes the JSONObject constructor throw.
     */
    private JSONObject getJSONfromURL(URL url) throws Exception 
    {
        // The stream is closed when the block ends, also on an error.
        try (InputStream is = url.openStream())
        {
         BufferedReader reader = new BufferedReader ( new InputStreamReader(is), 8);
         StringBuilder sb = new StringBuilder();
         String line;
         while ( ( line = reader.readLine() ) != null)
         {
             sb.append(line + "\n");
         }
         
         return new JSONObject(sb.toString());
        }
    }
    
    
    @Override
    protected Integer doInBackground(String... params) 
    {
    	try 
    	{
    		// the city name is looked up without accents
            String plainCityName;
                        
            // Any name containing "Budapest" is queried as just Budapest.
            if (city.contains("Budapest"))
            {
                plainCityName = "Budapest";
            }
            else
            {
                plainCityName = city;
            }

            // NFD splits accented letters into a base letter plus combining marks, which the regex
            // then removes, so "Győr" becomes "Gyor".
            plainCityName = Normalizer.normalize(plainCityName, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            
            // The query limits results to Hungary and asks for metric units and Hungarian
            // descriptions.
            URL url = new URL("https://api.openweathermap.org/data/2.5/weather?q=" + URLEncoder.encode(plainCityName, "UTF-8") + ",HU&units=metric&lang=hu&APPID=YOUR_OPENWEATHERMAP_APP_ID");
    		String resulttxt = getJSONfromURL(url).toString();

            if (resulttxt != null)
            {
                context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE).edit().putString("now", resulttxt).commit();
            }
            else
            {
                return -1;
            }
            
            return 0;
		} 
    	catch (Exception e) 
		{
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        if (result != 0)
        {
            listener.onWeatherGetterError();
            return;
        }
        
        listener.onWeatherGetterComplete();
    }
}
