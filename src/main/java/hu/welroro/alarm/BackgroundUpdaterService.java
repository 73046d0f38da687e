/*
 * Runs as background work that keeps a cached forecast fresh and notifies about the user's saved
 * alarms. Each pass reads the cached JSON from the "nol" preference, or fetches it when it is
 * absent, and checkFreshness parses it into daylist. Stale or unreadable data triggers one fetch.
 * Its completion callback reruns checkFreshness with wasUpdated set, so a fetch never starts
 * another. Fresh data yields at most one same-day notification, and in the evening one next-day
 * notification, per reference date; those dates are remembered in preferences. Every pass also
 * schedules the next one twelve minutes later.
 */
package hu.welroro.alarm;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import hu.welroro.MainActivity;
import hu.welroro.R;
import hu.welroro.utils.NolForecastDayComparator;
import hu.welroro.widget.NolForecastDay;
import hu.welroro.widget.NolGetterAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BackgroundUpdaterService extends JobIntentService implements NolGetterAsyncTask.NolGetterCompleteListener {

	/**
	 * Rebuilt by each checkFreshness call and read by updateToday, so updateToday always sees the
	 * latest parse.
	 */
	private ArrayList<NolForecastDay> daylist;

    @Override
    protected void onHandleWork(Intent intent) {

    	//read NoL data from prefs to see whether or not it's older than 24 hours
    	SharedPreferences prefs = getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
		String data = prefs.getString("nol", null);
			
    	if (data != null) {
    		//NoL data exists, check its freshness
    		checkFreshness(data, false, prefs);
    	} else { 
		
	    	NolGetterAsyncTask nolGetterAsyncTask = new NolGetterAsyncTask(this, this);
	    	// Each fetch of this pass runs on the work's own thread, so the work ends only after the
	    	// forecast is stored; the system may stop the process once the work has ended.
	    	nolGetterAsyncTask.executeOnExecutor(Runnable::run);
    		
    	}
		
    	//schedule next 12 minute update
    	Intent newIntent = new Intent(this, BackgroundUpdaterService.class);
        // Built like the one in StartupReceiver. Request code 0 with FLAG_UPDATE_CURRENT updates a
        // matching existing PendingIntent instead of creating a second one.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, BackgroundUpdaterServiceReceiver.getIntent(this, newIntent, 0), PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);    	
    	// Wall-clock time twelve minutes ahead; RTC_WAKEUP wakes the device if it is asleep.
    	alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 12 * 60 * 1000, pending);
    	
    }
    
	/**
	 * wasUpdated is true only when the data has just come from a fetch. It blocks any further
	 * fetch from this call.
	 */
	public void checkFreshness(String data, boolean wasUpdated, SharedPreferences prefs) {

		if (data != null) {
			
			JSONObject nolObj;
			daylist = new ArrayList<NolForecastDay>();
			
			try {
			
				nolObj = new JSONObject(data);
				// The forecast body sits three "data" levels deep. A missing level throws and
				// lands in the catch below.
				for (int i = 0; i < 3; i++)
					nolObj = nolObj.getJSONObject("data");
				
				Gson gson = new Gson();
				   
				// Gson is used only to list the keys, each taken as a location name. Values are
				// read again through JSONObject, where "_" maps each date key to that day's
				// fields.
				Map locations = (Map) gson.fromJson(nolObj.toString(), Object.class);
				for (String key : (Set<String>) locations.keySet()) {
					
					JSONObject location = nolObj.getJSONObject(key);
					JSONObject locationDays = location.getJSONObject("_");
					Map days = (Map) gson.fromJson(locationDays.toString(), Object.class);
					
					for (String date : (Set<String>) days.keySet()) {
						
						Map dayForecast = (Map) days.get(date);
						NolForecastDay day = new NolForecastDay();
						
						day.location = key;
						// The casts expect string values. Any other JSON type throws
						// ClassCastException, which is caught below, and the days added so far
						// stay in daylist.
						day.temp_min = (String) dayForecast.get("temp_min");
						day.temp_max = (String) dayForecast.get("temp_max");
						day.icon = (String) dayForecast.get("icon");
						day.wind_kmph = (String) dayForecast.get("wind_kmph");
						day.wind_direction = (String) dayForecast.get("wind_direction");
						day.date = date;
						
						daylist.add(day);
						
					}
												
				}
				
			} catch (Exception e) {
				//so JSON not as expected, just try to refresh?
		    	if (!wasUpdated) {
		    		NolGetterAsyncTask nolGetterAsyncTask = new NolGetterAsyncTask(this, this);
			    	nolGetterAsyncTask.executeOnExecutor(Runnable::run);
		    	}
			}
			

			
	    	//refresh stale data, or notify about fresh data
	    	if (!daylist.isEmpty()) {
	    		
	    		// After sorting, the first entry is the reference day for the age check and for
	    		// both notification keys.
	    		Collections.sort(daylist, new NolForecastDayComparator());
	    		
		    	Calendar twentyFour = Calendar.getInstance();
		    	twentyFour.setTimeInMillis(System.currentTimeMillis());
		    	twentyFour.add(Calendar.HOUR, -24);
	
		    	//if more than 24 hours old, try to update
		    	if (daylist.get(0).getDate().before(twentyFour.getTime())) {
		
		    		if (!wasUpdated) {
			    		NolGetterAsyncTask nolGetterAsyncTask = new NolGetterAsyncTask(this, this);
				    	nolGetterAsyncTask.executeOnExecutor(Runnable::run);
		    		}		
		    		
		    	} else {
		    		
		    		//do notify
		    		if (!prefs.getString("lastnotifdate", "").equals(daylist.get(0).date)) {
		    			sendNotification(daylist, true);
		    			Editor editor = prefs.edit();
		    			editor.putString("lastnotifdate", daylist.get(0).date);
		    			editor.commit();
		    		}
		    		
		    		// twentyFour is exactly one day back, so its hour matches the current hour
		    		// apart from clock changes. Next-day notifications are therefore sent only
		    		// from 20:00 on.
		    		if (twentyFour.get(Calendar.HOUR_OF_DAY) > 19) {
		    			if (!prefs.getString("lastnotifdate2", "").equals(daylist.get(0).date)) {
			    			sendNotification(daylist, false);
			    			Editor editor = prefs.edit();
			    			editor.putString("lastnotifdate2", daylist.get(0).date);
			    			editor.commit();
			    		}
		    		}
		    		
		    	}
	    		
	    	}
	    	
		}
    	
	}
    
	@Override
	public void onNolGetterComplete() {

    	SharedPreferences prefs = getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
		String data = prefs.getString("nol", null);
    	
		// Passing true keeps checkFreshness from fetching again.
		checkFreshness(data, true, prefs);
    	
	}
	
	/**
	 * With isToday true, updateToday runs first and alarms whose day is today are notified. With
	 * false, alarms whose day is tomorrow are notified. With no saved alarms, only updateToday can
	 * post.
	 */
	private void sendNotification(ArrayList<NolForecastDay> daylist, boolean isToday) {
		
    	String alarmList = null;
    	SharedPreferences prefs = getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
    	alarmList = prefs.getString("alarms", null);
    	
    	//update today?
    	if (isToday) updateToday();
    	
    	if (alarmList != null) {
    		
    		String [] alarms = alarmList.split(";");
    		int i = 1; //notif id 100 is reserved for the severe weather today notification

    		for (NolForecastDay f : daylist) {
    			
    			for (String s : alarms) {
    				
    		    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
    				
    				try {
    					
    					String place = s.split(" ")[1];
    					if (place.equals("Budapest")) place = "Pest";
    					Date alarmDate = sdf.parse(s.split(" ")[0]);
    					Date nolDate = f.getDate();
    										
						//compare date and place of alarm to date and place of daily forecast 
    					if (alarmDate.equals(nolDate) && f.location.equals(place)) {
    						
    						if (isToday && DateUtils.isToday(nolDate.getTime())) 
    							buildNotification("Mai idő: " + f.icon, s, i);
    						// Subtracting one day makes isToday true exactly when the forecast day
    						// is tomorrow.
    						if (!isToday && DateUtils.isToday(nolDate.getTime() - DateUtils.DAY_IN_MILLIS)) 
    							buildNotification("Holnapi idő: " + f.icon, s, i);

    				    	// i grows on every date-and-place match, even when neither check
    				    	// posts. The break limits each forecast day to one matched alarm.
    				    	i++;
    				    	
    						break;
    	
    					}
    					
    				} catch (Exception e) {
    					//don't care really...
    				}
    				    				
    			}

    		}
    		
    	}    	
    			
	}
	
	private void buildNotification(String title, String text, int i) {
		
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 
				PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, "alarms")
	        	.setSmallIcon(R.drawable.eumethu_logo_cmyk_2)
	        	.setContentTitle(title)
	        	.setContentText(text)
	        	.setTicker(title)
	        	.setContentIntent(resultPendingIntent)
	        	.setPriority(NotificationCompat.PRIORITY_HIGH)
	        	.setAutoCancel(true);
		
		NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Android 8 and later show a notification only in a channel that the app has created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists is allowed, so it is done before every post.
			nManager.createNotificationChannel(new NotificationChannel("alarms", getString(R.string.alarms_title), NotificationManager.IMPORTANCE_HIGH));
		}
		// Posting again with the same id replaces the earlier notification that has that id.
		nManager.notify(i, nBuilder.build());
		
	}
	
	//notify about severe weather expected today
	private void updateToday() {
		
    	for (NolForecastDay f : daylist) {
    	
			if ((f.icon.equals("eső") || f.icon.equals("ónoseső") || f.icon.equals("zivatar") || f.icon.equals("havazás") || f.icon.equals("havaseső")) &&
					DateUtils.isToday(f.getDate().getTime())) {

				// Every location that qualifies uses id 100, so each replaces the previous one and
				// only the last in daylist order stays visible.
				buildNotification("Ma " + f.location + " megyében " + f.icon + " várható!", "Ellenőrizd a radarképet!", 100);
		    	
    		}
    		
    	}
    	
	}

}
