/*
 * Shows the user's saved weather alarms in a list and rates each one against forecast data. Each
 * alarm is a string holding a "yyyy.MM.dd" date and a place, separated by a space. The constructor
 * drops entries dated before today, stores the rest in the "alarms" preference as one ";"-joined
 * string, and sorts them. addAlarm and the row's delete dialog change the same list and rewrite
 * that preference. Forecasts arrive later through addForecast, and each getView call scores its
 * row with getForecastForDate and picks an icon and message from that score.
 */
package hu.welroro.alarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.welroro.R;
import hu.welroro.forecast.ForecastDay;
import hu.welroro.widget.NolForecastDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class AlarmListAdapter extends BaseAdapter {

	/**
	 * Kept sorted as plain strings: the zero-padded date leads each entry, so string order is date
	 * order, and the place breaks ties.
	 */
	private List<String> alarms = new ArrayList<String>();
	private ArrayList<ForecastDay> forecastList;
	private ArrayList<NolForecastDay> nolList;
	private Context context;
	private AlarmFragment alarmFragment;

	/**
	 * Scores 10 to 15 are set only by a matching nolList icon and replace the token score. They
	 * lie above the 0 to 4 range that the modality tokens can reach.
	 */
	private final static int SEVERITY_ESO = 10;
	private final static int SEVERITY_ONOSESO = 11;
	private final static int SEVERITY_ZIVATAR = 12;
	private final static int SEVERITY_HO = 13;
	private final static int SEVERITY_HAVASESO = 14;
	private final static int SEVERITY_GYHO = 15;
	
    public AlarmListAdapter(String[] newAlarms, Context context, AlarmFragment alarmFragment) {
		
    	//get last 24 hours into a calendar
    	Calendar twentyFour = Calendar.getInstance();
    	// An entry is kept when its date, parsed as midnight, is later than this instant one day
    	// back. Today's date and later dates pass; yesterday's midnight is earlier than this
    	// instant and is dropped.
    	twentyFour.add(Calendar.HOUR, -24);
    	
    	//filter alerts before last 24 hours and save all alerts
    	for (String s : newAlarms) {
     
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
    		
    		try {
    			
    			
    			// Only the text before the first space is parsed as the date. An entry whose date
    			// part does not parse throws, is caught below and is left out.
    			if (sdf.parse(s.split(" ")[0]).after(twentyFour.getTime()) ) 
    				alarms.add(s);
			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    	}
    	    	
    	// Every kept entry is followed by ";", so the stored string ends in ";" and is empty when
    	// nothing survives. It is written before the sort, in input order.
    	String alarmList = "";
    	for (String s : alarms) {
    		alarmList = alarmList + s + ";";
    	}
    	
    	SharedPreferences prefs = context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
    	Editor editor = prefs.edit();
    	editor.putString("alarms", alarmList);
    	editor.commit();
    	
    	//sort arrived alarms by date
    	Collections.sort(alarms);
    	
		// The fields are assigned last, so the code above must use the constructor parameter, not
		// the field.
		this.context = context;
		this.alarmFragment = alarmFragment;
    	
	}

	public boolean addAlarm(String addThis) {
    	
    	// A duplicate means an exact string match; it leaves both the list and the preference
    	// untouched and returns false.
    	boolean alreadyContains = false;
    	for (String s : alarms) {
    		if (s.equals(addThis)) alreadyContains = true;
    	}
    	
    	if (!alreadyContains) {
    		alarms.add(addThis);
    		Collections.sort(alarms);
    		this.notifyDataSetChanged();
    		// The fragment resizes the list because the row count has changed.
    		alarmFragment.refreshAlarmsListHeight();
    		String alarmList = "";
        	for (String s : alarms) {
        		alarmList = alarmList + s + ";";
        	} 		
        	context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE).edit().putString("alarms", alarmList).commit();
    		return true;
    	} else {
    		return false;
    	}
    	
    }
    
    public int getCount() {
        return alarms.size();
    }

    public Object getItem(int i)
    {
        return alarms.get(i);
    }

    public long getItemId(int i)
    {
        // The position doubles as the id, so ids change after a sort or a deletion.
        return i;
    }

    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        
    	// Rows are recycled, so every widget below is set on each call to avoid showing a previous
    	// row's values.
    	if(view == null)
            view = View.inflate(viewGroup.getContext(), R.layout.row_alarm, null);
        
        ((TextView)view.findViewById(R.id.alarmDay)).setText(alarms.get(position).split(" ")[0]);
        ((TextView)view.findViewById(R.id.alarmPlace)).setText(alarms.get(position).split(" ")[1]);
        
        ImageView img = view.findViewById(R.id.severityImage);
        TextView message = view.findViewById(R.id.alarmMessage);
                
        String place = alarms.get(position).split(" ")[1];
        // Alarms name "Budapest" but nolList entries use "Pest", so the name is mapped before the
        // lookup.
        if (place.equals("Budapest")) place = "Pest";
        
        int forecastForDate = getForecastForDate(alarms.get(position).split(" ")[0],place);
        
        // 10 to 15 give the named messages. 1 and 2 give a warning icon, 3 and 4 an error icon,
        // and anything else (0, negatives, 5 to 9) reaches default. Placing default before cases 1
        // to 4 does not change which case matches.
        switch (forecastForDate) {
        
        	case SEVERITY_ESO:
        		img.setImageResource(R.drawable.ic_action_error);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Eső várható!");
        		break;
        		
        	case SEVERITY_ONOSESO:
        		img.setImageResource(R.drawable.ic_action_error);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Ónoseső várható!");
        		break;
        	
        	case SEVERITY_ZIVATAR:
        		img.setImageResource(R.drawable.ic_action_error);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Zivatar várható!");
        		break;
        	
        	case SEVERITY_HO:
        		img.setImageResource(R.drawable.ic_action_error);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Hóesés várható!");
        		break;
        	
        	case SEVERITY_HAVASESO:
        		img.setImageResource(R.drawable.ic_action_error);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Havaseső várható!");
        		break;
        	
        	case SEVERITY_GYHO:
        		img.setImageResource(R.drawable.ic_action_warning);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Gyenge hóesés várható!");
        		break;
        	
        	default:
        		img.setImageResource(R.drawable.ic_action_accept);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Jó idő várható!");
        		break;
        		
        	case 1:
        		img.setImageResource(R.drawable.ic_action_warning);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Rossz idő lehetséges!");
        		break;
        	
        	case 2:
        		img.setImageResource(R.drawable.ic_action_warning);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Rossz idő lehetséges!");
        		break;
        	
        	case 3:
        		img.setImageResource(R.drawable.ic_action_error);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Rossz idő várható!");
        		break;
        		
        	case 4:
        		img.setImageResource(R.drawable.ic_action_error);
        		img.setVisibility(View.VISIBLE);
        		message.setText("Rossz idő várható!");
        		break;

        }
       
    	// A fresh listener is set on every bind and captures this call's position, replacing the
    	// one a recycled view carried.
    	view.findViewById(R.id.deleteAlarm).setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        		alertDialogBuilder.setMessage(R.string.deletealarmbody)
        		.setPositiveButton(R.string.yesbutton, new DialogInterface.OnClickListener() {
        			
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				// Removes the entry at the position captured at bind time, then stores
        				// what remains. Removal keeps the existing order, so the stored string is
        				// already sorted.
        				alarms.remove(position);
        		    	String alarmList = "";
        		    	for (String s : alarms) {
        		    		alarmList = alarmList + s + ";";
        		    	} 		
        		    	context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE).edit().putString("alarms", alarmList).commit();
        		    	Collections.sort(alarms);
        				notifyDataSetChanged();
        				alarmFragment.refreshAlarmsListHeight();
        			}
        		})
        		.setNegativeButton(R.string.nobutton, new DialogInterface.OnClickListener() {
        			
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				//intentionally empty
        			}
        		});
        		
        		AlertDialog alertDialog = alertDialogBuilder.create();
         		alertDialog.show();
        		
        	}
        });
                
        return view;

    }
	
	/**
	 * Replaces both lists and redraws, so every visible row is scored again. Until this runs,
	 * forecastList is null and every row scores 0.
	 */
	public void addForecast(ArrayList<ForecastDay> newForecastList, ArrayList<NolForecastDay> newNolList) {
		forecastList = newForecastList;
		nolList = newNolList;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Adds 1 for each of the first two comma-separated modality tokens that is nfz, gye, gyh or
	 * gyhe, and 2 for each that is ziv, e, h, he or oe, over every forecastList day whose date
	 * matches. A date past the seven-day mark loses 1. A nolList day with the same date and place
	 * then sets 10 to 15 by icon, or subtracts 1 for any other icon. Example: "gye,ziv" gives 1 +
	 * 2 = 3, or 2 if the date is beyond a week.
	 */
	private int getForecastForDate(String yyyyMMdd, String place) {
				
		int rossz = 0;
		
		if (forecastList != null) {
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			
			for (ForecastDay f : forecastList) {
				
				if (yyyyMMdd.equals(sdf.format(f.getDate()))) {
					
					StringTokenizer st = new StringTokenizer(f.modality, ",");
					
					for (int i = 0; i < 2 ; ++i ) {
						
						if (st.hasMoreTokens()) {
							
							String nextToken = st.nextToken();
							
							//there's some severe weather
							if (nextToken.equals("nfz") || nextToken.equals("gye") 
									|| nextToken.equals("gyh") || nextToken.equals("gyhe")) {
								rossz++;
							}
							
							if (nextToken.equals("ziv") || nextToken.equals("e") 
									|| nextToken.equals("h") || nextToken.equals("he")
									|| nextToken.equals("oe")) {
								rossz += 2;
							}
						}
						
					}
					
				}
				
			}
			
			//if more than 7 days ahead, make severity smaller
			try {
				
				Date date = sdf.parse(yyyyMMdd);
    	    	Calendar sevenDays = Calendar.getInstance();
    	    	sevenDays.add(Calendar.DAY_OF_MONTH, 7);
    	    	// The alarm date parses to midnight, so it is only after this moment seven days
    	    	// ahead when it is eight or more days away.
    	    	if (date.after(sevenDays.getTime())) rossz--;
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			
			//check nol day icon if there's any, make severity score in case of extreme weather
			for (NolForecastDay n : nolList) {
				
				// Matching nol days apply in list order. A listed icon overwrites the score, so
				// the last match decides it; each other icon takes off 1 more.
				if (yyyyMMdd.equals(sdf.format(n.getDate())) && place.equals(n.location)) {
					
					if (n.icon.equals("eső")) rossz = SEVERITY_ESO;
					else if (n.icon.equals("ónoseső")) rossz = SEVERITY_ONOSESO;
					else if (n.icon.equals("zivatar")) rossz = SEVERITY_ZIVATAR;
					else if (n.icon.equals("havazás")) rossz = SEVERITY_HO;
					else if (n.icon.equals("havaseső")) rossz = SEVERITY_HAVASESO;
					else if (n.icon.equals("gy.hóesés")) rossz = SEVERITY_GYHO;
					else rossz--;
									
				}
				
			}

		}
		
		return rossz; 
		
	}

 
}
