/*
 * Handles a broadcast by scheduling the first background update one second later, but only while a
 * network connection is active; after that, BackgroundUpdaterService schedules each following pass
 * itself.
 */
package hu.welroro.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;

public class StartupReceiver extends BroadcastReceiver {
 
        @Override
    public void onReceive(Context context, Intent intent) {
                                
    	if (isOnline(context)) {
        	
	    	Intent newIntent = new Intent(context, BackgroundUpdaterService.class);
	        // Built with the same request code, flags and intent helper as in
	        // BackgroundUpdaterService, so both use one PendingIntent.
	        PendingIntent pending = PendingIntent.getBroadcast(context, 0, BackgroundUpdaterServiceReceiver.getIntent(context, newIntent, 0), PendingIntent.FLAG_UPDATE_CURRENT |
                    PendingIntent.FLAG_IMMUTABLE);
	    	
	    	Calendar cal = Calendar.getInstance();
	    	cal.setTimeInMillis(System.currentTimeMillis());
	    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);    	
	    	alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 1000, pending);
    		
    	}
    	
    }
       
    public boolean isOnline(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network returns null, which counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        
        if (netInfo != null && netInfo.isConnected()) {
        	return true;
        } else {
        	return false;
        }
        
    }

}
