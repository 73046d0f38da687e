/*
 * Downloads the latest map image from met.hu into the app's files directory and records its time
 * in shared preferences. The image name comes from the UTC time 13 minutes ago, rounded down to
 * ten minutes. With forAnimation set, three earlier frames ten minutes apart are also saved,
 * unless the stored frame time is under 14 minutes behind now. doInBackground returns 0 or -1, and
 * onPostExecute passes that to the listener on the UI thread.
 */
package hu.welroro.now;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class WeatherMapGetterAsyncTask extends AsyncTask<String, Integer, Integer>
{
    public interface WeatherMapGetterCompleteListener
    {
        void onWeatherMapGetterComplete();
        void onWeatherMapGetterError();
    }

    private static final String WEATHER_BASE_URL = "https://www.met.hu/img/Rccw/Rccw";

    Context context;
    WeatherMapGetterCompleteListener listener;
    private boolean forAnimation;
    
    public WeatherMapGetterAsyncTask(Context context, WeatherMapGetterCompleteListener listener, boolean forAnimation)
    {
        this.context = context;
        this.listener = listener;
		this.forAnimation = forAnimation;
    }
    
    @Override
    protected void onPreExecute() 
    {        
        super.onPreExecute();
    }
    
    @Override
    protected Integer doInBackground(String... params) 
    {
    	Calendar currenttime;
    	SimpleDateFormat sdf;
    	
    	String filename;
		String baseUrl;
		long timestamp;

    	currenttime = Calendar.getInstance();
        sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
        filename = "cloudmap.png";
		// Formatting in GMT makes the name follow UTC whatever the device's time zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    currenttime.add(Calendar.MINUTE, -13);
	    String timeStr = sdf.format(currenttime.getTime());
	    // The saved timestamp is the shifted time, taken before any rounding.
	    timestamp = currenttime.getTimeInMillis();
	    // Replacing the last minute digit with 0 rounds down to ten minutes: at 12:37 UTC, the
	    // shifted time 12:24 gives a name ending _1220.
	    timeStr = timeStr.substring(0, timeStr.length() - 1);
	    timeStr += "0";
	    baseUrl = WEATHER_BASE_URL;
	    String imageUrl = baseUrl + timeStr + ".jpg";
		String[] animationUrls = new String[3];
		
		if (forAnimation)
		{
			for (int ii = 0; ii < 3; ++ii)
			{
	    		// currenttime keeps moving back, so in that example the frames end _1210, _1200
	    		// and _1150.
	    		currenttime.add(Calendar.MINUTE, -10);
	    		String timeStr2 = sdf.format(currenttime.getTime());
	    		timeStr2 = timeStr2.substring(0, timeStr2.length() - 1);
	    		timeStr2 += "0";
				animationUrls[ii] = baseUrl + timeStr2 + ".jpg";
	    	}
		}

        try
        {
            boolean result = getBitmapFromURL(imageUrl, filename);
    		
            if (result == true)
            {
            	// The time is stored only when the main image arrived complete.
            	SharedPreferences preferences = context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
            	preferences.edit().putLong("weathermapupdated", timestamp).commit();

            	if (forAnimation)
            	{
	            	long mapupdatedforanim = preferences.getLong("weathermapupdatedforanim", 0);
            		long currentmillis = Calendar.getInstance().getTimeInMillis();
	            	// 14 minutes is 840000 ms. The stored value defaults to 0, so the first run
	            	// always fetches frames. The frame results do not change the returned 0.
	            	if (currentmillis - mapupdatedforanim > 14 * 60 * 1000)
	            	{
						for (int ii = 0; ii < 3; ++ii)
						{
							getBitmapFromURL(animationUrls[ii], "cloudmap" + ii + ".png");
						}
	            		
	            		preferences.edit().putLong("weathermapupdatedforanim", timestamp).commit();
	            	}
            	}
        		return 0;
            }
            else
            {
            	return -1;
            }
            
        } catch (Exception e)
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
            listener.onWeatherMapGetterError();
            return;
        }
        listener.onWeatherMapGetterComplete();
    }
    
    /**
     * Streams the response into filename under getFilesDir, replacing any earlier file, and
     * returns true only when the byte count equals Content-Length. A server that sends no length
     * yields -1 there, so the result is false. Malformed URLs and I/O errors are logged and also
     * return false.
     */
    private boolean getBitmapFromURL(final String url, String filename)
    {
        try
        {
            //create a new URL
            URL url2 = new URL(url);

            //get a connection to the URL and start up a new download
            HttpURLConnection connection = (HttpURLConnection)url2.openConnection();
            connection.setRequestMethod("GET");
            // No request body: with output on, Android's connection would send a POST.
            connection.setDoOutput(false);
            connection.connect();

            Log.i("Local filename:", filename + "");
            File file = new File(context.getFilesDir(), filename);

            //the first will be used to write the downloaded data into the file we created, the
            //second in reading the data from the internet; both are closed when the block ends
            try (FileOutputStream fileOutput = new FileOutputStream(file);
                 InputStream inputStream = connection.getInputStream())
            {

            //this is the total size of the file
            int totalSize = connection.getContentLength();
            
            //create a buffer...
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            int downloadedSize = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((bufferLength = inputStream.read(buffer)) > 0)
            {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
            }
            
            //close the output stream when complete
            fileOutput.close();
            return downloadedSize == totalSize;
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
