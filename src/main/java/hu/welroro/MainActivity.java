/*
 * Hosts the app's main screen: a ViewPager of fragments, a city search in the action bar, location
 * lookup, ad consent and a one-at-a-time queue of data downloads that the fragments ask for.
 * Fragments register as location and ad listeners and call the request methods. Each request
 * either answers at once with -2 when its data is already marked fresh, runs its AsyncTask if none
 * is running, or appends the task to scheduledTasks. Every getter completion or error callback
 * notifies the stored requester with 0 or -1 and then starts the next queued task, so at most one
 * download runs at a time. The current city comes from the search box, from the city nearest the
 * device's last known position, or from the last city saved in SharedPreferences in onStop. It is
 * pushed to all location listeners as EOV coordinates.
 */
package hu.welroro;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import hu.welroro.alarm.BackgroundUpdaterService;
import hu.welroro.alarm.BackgroundUpdaterServiceReceiver;
import hu.welroro.detailed.CountyGetterAsyncTask;
import hu.welroro.detailed.DetailedGetterAsyncTask;
import hu.welroro.forecast.ForecastGetterAsyncTask;
import hu.welroro.freetime.BioGetterAsyncTask;
import hu.welroro.freetime.FreetimeFragment;
import hu.welroro.freetime.UvGetterAsyncTask;
import hu.welroro.freetime.WaterGetterAsyncTask;
import hu.welroro.now.MapProcessor;
import hu.welroro.now.WeatherMapGetterAsyncTask;
import hu.welroro.utils.ArrayAdapterSearchView;
import hu.welroro.utils.City;
import hu.welroro.utils.FileEnum;
import hu.welroro.utils.MyFileReader;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements every getter's listener interface so that all downloads report back here. Each of
 * these callbacks must either start the next scheduled task or set asynctask to null; otherwise
 * later requests would stay queued forever.
 */
public class MainActivity extends AppCompatActivity implements WeatherMapGetterAsyncTask.WeatherMapGetterCompleteListener, DetailedGetterAsyncTask.DetailedGetterCompleteListener, ForecastGetterAsyncTask.ForecastGetterCompleteListener, CountyGetterAsyncTask.CountyGetterCompleteListener, UvGetterAsyncTask.UvGetterCompleteListener, WaterGetterAsyncTask.WaterGetterCompleteListener, BioGetterAsyncTask.BioGetterCompleteListener {

	private RelativeLayout mainLayout;

	private LocationCallback mLocationCallback;

	/**
	 * Fragments that receive locationCallback with the current city's EOV coordinates whenever the
	 * city changes, or as soon as they register if a city is already known.
	 */
	private ArrayList<CallbackFragment> locationListeners;
	/**
	 * Fragments told to show ads; fragments that register late get the stored decision from
	 * mAdsCanBeShown and mAdsBundle.
	 */
	private ArrayList<CallbackFragment> adMobListeners;

	private boolean animationUpdated = false;
	private boolean connected;
	/**
	 * Set once an ad decision has been made and never cleared, so registerAsAdMobListener can
	 * replay it. mAdsBundle stays null for personalized ads and holds the npa extra otherwise.
	 */
	private boolean mAdsCanBeShown = false;
	private Bundle mAdsBundle = null;

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;

	/**
	 * Current city, null until one is chosen, found from location or restored. citytemp holds the
	 * first search suggestion, and chosen records whether the user tapped a suggestion before
	 * submitting.
	 */
	private City city;
	private City citytemp;
	private boolean chosen;

	/**
	 * The task now running, or null when the queue is idle; every request method checks it to
	 * decide between executing at once and appending to scheduledTasks.
	 */
	private AsyncTask<String, Integer, Integer> asynctask;
	/**
	 * First-in, first-out list of waiting tasks; the head is removed and executed by onStart and
	 * by every getter completion or error callback.
	 */
	private ArrayList<AsyncTask<String, Integer, Integer>> scheduledTasks;
	/**
	 * Forecast keeps a list of requesters so every fragment that asked is called back, while the
	 * other kinds keep only the latest requester in a single field.
	 */
	private ArrayList<CallbackFragment> forecastrequester;
	private CallbackFragment weatherrequester;
	private CallbackFragment weathermaprequester;
	private CallbackFragment detailedrequester;
	private CallbackFragment countyrequester;
	private FreetimeFragment uvrequester;
	private FreetimeFragment waterrequester;
	private FreetimeFragment biorequester;

	/**
	 * Freshness flags set by the matching complete callbacks; while one is true, a non-forced
	 * request of that kind answers -2 without downloading. Only detailedupdated is reset, in
	 * onStop.
	 */
	private boolean detailedupdated;
	private boolean forecastupdated;
	private boolean countyupdated;
	private boolean uvupdated;
	private boolean waterupdated;
	private boolean bioupdated;

	/**
	 * Request code matched in onRequestPermissionsResult to route the answer to the location
	 * permission request.
	 */
	private static final int GPS_PERMISSION_REQUEST_CODE = 9;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private ArrayList<City> cities;

	private Tracker tracker;

	int bg = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		getWindow().setBackgroundDrawableResource(R.drawable.sunny);

		mainLayout = findViewById(R.id.main_layout);

		locationListeners = new ArrayList<>();
		adMobListeners = new ArrayList<>();

		forecastrequester = new ArrayList<>();

		// The raw colour tables and the city list are parsed into MyFileReader before getCityList
		// is called, so this order must be kept for cities to be filled.
		MyFileReader.Readfile(this, R.raw.tempcolors, FileEnum.TEMP);
		MyFileReader.Readfile(this, R.raw.raincolors, FileEnum.RAIN);
		MyFileReader.Readfile(this, R.raw.windcolors, FileEnum.WIND);
		MyFileReader.Readfile(this, R.raw.cities, FileEnum.CITY);
		cities = MyFileReader.getCityList();

		scheduledTasks = new ArrayList<>();

		mPager = findViewById(R.id.pager);
		// With a limit of 6 the pager keeps up to six pages on each side alive, so their fragments
		// stay registered as listeners instead of being recreated while swiping.
		mPager.setOffscreenPageLimit(6);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), this);
		mPager.setAdapter(mPagerAdapter);

		// Fully transparent, so the window background set by setActivityBackground shows through
		// the action bar.
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#00ffffff"));
		getSupportActionBar().setBackgroundDrawable(colorDrawable);

		// Location client and initial location request
		mLocationClient = LocationServices.getFusedLocationProviderClient(this);
		// The fused location client is created just above and must exist before this call, which
		// either reads the last location or starts the permission request.
		requestLocationUpdatesIfNeeded();

		// schedule updates
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, BackgroundUpdaterServiceReceiver.getIntent(this, new Intent(this, BackgroundUpdaterService.class), 0), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// One-shot wake-up alarm ten seconds from now that broadcasts the background updater
		// intent. FLAG_UPDATE_CURRENT makes each relaunch reuse the same PendingIntent with
		// request code 0 and replace its extras, and set then replaces the pending alarm instead
		// of adding a second one.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + 10000L, alarmIntent);

		// Obtain the shared Tracker instance.
		tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);

		// Gemius init
		Config.setAppInfo("Welroro", "1.5.0");
		Config.setLoggingEnabled(true);

		// Preference file read and written by this activity for the help flag, the ad consent
		// choices and the last city.
		final SharedPreferences prefs = getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);

		// The help dialog appears only on the first launch. The flag is committed right after
		// show, so the dialog is not shown again even if it is dismissed without pressing Ok.
		if (!prefs.getBoolean("initialhelpshown", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Base_Theme_AppCompat_Dialog_Alert));
			LayoutInflater factory = getLayoutInflater();
			final View textEntryView = factory.inflate(R.layout.dialog_initialhelp, null);
			builder.setView(textEntryView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();

			//Initial SharedPreferences
			prefs.edit().putBoolean("initialhelpshown", true).commit();
		}

		// Pads the pager by the system bars and the display cutout so content is not drawn under
		// them. Returning CONSUMED stops the insets from being passed on to the pager's children.
		ViewCompat.setOnApplyWindowInsetsListener(mPager, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

			return WindowInsetsCompat.CONSUMED;
		});

		// init AdMob SDK
		MobileAds.initialize(
				this,
				new OnInitializationCompleteListener() {
					// The ad decision is taken here, after the ads SDK reports it is ready, or
					// later from the personalized ads menu.
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
						// decide whether we want to display ads
						if (!prefs.getBoolean("adsConsentShown", false)) {
							// On first run the consent dialog cannot be cancelled, so the user
							// must pick one of the two buttons. Both buttons store
							// adsConsentShown, so the question is asked only once.
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

							builder.setTitle(R.string.consent_dialog_title).setMessage(Html.fromHtml(getString(R.string.consent_dialog_question))).setPositiveButton(R.string.personalized_ads_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									//Shared preferences
									prefs.edit().putBoolean("adsConsentShown", true).putBoolean("personalizedAds", true).commit();

									showAds(null);
									// enable Gemius cookies
									Config.enableCookies();
								}
							}).setNegativeButton(R.string.personalized_ads_not_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									//Shared prefs
									prefs.edit().putBoolean("adsConsentShown", true).putBoolean("personalizedAds", false).commit();

									// The npa extra set to 1 asks the ad network for
									// non-personalized ads; showAds passes it on to every ad
									// fragment.
									Bundle adsBundle = new Bundle();
									adsBundle.putString("npa", "1");
									showAds(adsBundle);

									// disable Gemius cookies
									Config.disableCookies(MainActivity.this);
								}
							}).setCancelable(false);

							Dialog consentDialog = builder.create();
							consentDialog.show();

							//linkify the message tv of our alertdialog to display tappable link
							TextView message = consentDialog.findViewById(android.R.id.message);
							// Linkify runs after show because the message TextView only exists
							// once the dialog has been created and displayed.
							Linkify.addLinks(message, Linkify.WEB_URLS);
						} else {
							// A null bundle means personalized ads, matching the first-run
							// positive choice.
							Bundle adsBundle = null;
							if (!prefs.getBoolean("personalizedAds", false)) {
								adsBundle = new Bundle();
								adsBundle.putString("npa", "1");
							}
							showAds(adsBundle);

							// Gemius cookies follow the stored choice, as the consent buttons set them.
							if (adsBundle == null) {
								Config.enableCookies();
							} else {
								Config.disableCookies(MainActivity.this);
							}
						}
					}
				}
		);

		// Gemius event
		AudienceConfig.getSingleton().setHitCollectorHost("http://gahu.hit.gemius.pl");
		AudienceConfig.getSingleton().setScriptIdentifier("YOUR_GEMIUS_SCRIPT_IDENTIFIER");

		// Sends one full page-view event with the App/Loaded typology each time the activity is
		// created, including recreation after configuration changes.
		AudienceEvent event = new AudienceEvent(this);
		event.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_IDENTIFIER");
		event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
		event.addExtraParameter("typology", "App/Loaded");
		event.sendEvent();

	}

	/**
	 * Records the decision so that fragments registering later get it too, then pushes it to the
	 * fragments already registered.
	 */
	private void showAds(Bundle adsBundle) {
		mAdsCanBeShown = true;
		mAdsBundle = adsBundle;

		for (CallbackFragment listener : adMobListeners) {
			listener.showAds(adsBundle);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		final MenuItem searchItem = menu.findItem(R.id.action_place);
		// The search action view is cast to ArrayAdapterSearchView, so the cast fails if the menu
		// resource declares another view class.
		final ArrayAdapterSearchView searchView = (ArrayAdapterSearchView) MenuItemCompat.getActionView(searchItem);

		// When the city list could not be read, the search box gets no adapter or listeners and
		// submitting does nothing here.
		if (cities != null) {
			chosen = false;

			final ArrayAdapter<City> adapter = new ArrayAdapter<>(this, R.layout.search_menu_item, cities);
			searchView.setAdapter(adapter);
			searchView.setQueryHint(getResources().getString(R.string.cityhint));

			// Each time filtering changes the adapter contents, the first remaining suggestion is
			// kept so that a plain submit can use it. Example: typing a prefix that matches two
			// cities leaves the first of the two in citytemp.
			adapter.registerDataSetObserver(new DataSetObserver() {

				@Override
				public void onChanged() {
					super.onChanged();
					citytemp = adapter.getItem(0);
				}
			});

			// Tapping a suggestion sets chosen and submits its text with setQuery(..., true),
			// which leads to onQueryTextSubmit with city already set.
			searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					chosen = true;
					city = adapter.getItem(position);
					searchView.setQuery(adapter.getItem(position).toString(), true);
				}
			});

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {

					// Without a tap, the top suggestion is used. citytemp keeps the last top
					// suggestion seen, which may come from an earlier query, or is null if none
					// was ever seen.
					if (!chosen) {
						city = citytemp;
					}

					// A null city falls back to the device position. A chosen city stops the
					// passive location updates so they cannot replace it, and is then sent to
					// every location listener.
					if (city == null) {
						requestLocationUpdatesIfNeeded();
					} else {
						stopLocationUpdates();
						for (CallbackFragment listener : locationListeners) {
							listener.locationCallback(city.eovx, city.eovy, true);
						}

					}

					if (city == null) {
						getSupportActionBar().setTitle(R.string.myplace);
					} else {
						getSupportActionBar().setTitle(city.name);
						searchView.setText(city.name);
					}

					// Reset so the next submit without a tap again takes the top suggestion.
					chosen = false;

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					MenuItemCompat.collapseActionView(searchItem);

					// Returning false leaves the SearchView's default submit handling in place
					// after the keyboard is hidden and the action view collapsed.
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_gps:
				// The GPS item restarts location lookup only when Play services is available.
				// Otherwise servicesConnected has already restored the saved city or shown a
				// dialog, and a toast says the position is unavailable.
				if (servicesConnected()) {
					requestLocationUpdatesIfNeeded();
				} else {
					Toast.makeText(this, getResources().getString(R.string.position_not_available), Toast.LENGTH_SHORT).show();
				}

				return true;
			case R.id.action_about:
				showAbout();
				return true;
			case R.id.action_personalized_ads:
				showPersonalizedAds();
				return true;
			case R.id.action_privacy_policy:
				showPrivacyPolicy();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Resumes the queue when the activity comes back, since onStop cancelled the running task.
		// The cancelled task is not queued again; the next waiting one starts, and an empty queue
		// marks the queue idle.
		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	@Override
	protected void onStop() {
		// Cancels only the running download; queued tasks stay in scheduledTasks for onStart.
		// Clearing detailedupdated makes the next detailed request download again after the app
		// returns.
		if (asynctask != null) {
			asynctask.cancel(true);
		}

		detailedupdated = false;

		//Shared preferences set
		SharedPreferences prefs = getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
		// Saves the city with serialize, so the fallbacks in servicesConnected and refreshLocation
		// can rebuild it with new City(String) on a later start.
		if (prefs != null && city != null) {
			prefs.edit().putString("lastcity", city.serialize()).commit();
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The location callback holds this activity; a new activity registers its own.
		stopLocationUpdates();
		super.onDestroy();
	}

	public void requestWeatherMapUpdate(CallbackFragment requester) {
		// Reads the time of the last map refresh, defaulting to 0 so that a first run always
		// downloads; this method does not write the preference.
		SharedPreferences prefs = getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
		long currenttime = prefs.getLong("weathermapupdated", 0);

		// refresh the weather map at most every 14 minutes
		if (Calendar.getInstance().getTimeInMillis() - currenttime > 840000L) {
			// Only the latest requester is kept. If a map task is already queued, the first one to
			// finish notifies this requester and any later ones find the field null.
			weathermaprequester = requester;

			if (asynctask == null) {
				asynctask = new WeatherMapGetterAsyncTask(this, this, false);
				asynctask.execute();
			} else {
				scheduledTasks.add(new WeatherMapGetterAsyncTask(this, this, false));
			}
		} else {
			requester.callback(-2);
		}
	}

	/**
	 * Without force, a detailed download that succeeded since the last onStop answers -2. A forced
	 * call always downloads, queued behind the running task if there is one.
	 */
	public void requestDetailedUpdate(CallbackFragment requester, boolean force) {
		if (detailedupdated && !force) {
			requester.callback(-2);
		} else {
			detailedrequester = requester;
			if (asynctask == null) {
				asynctask = new DetailedGetterAsyncTask(this, this);
				asynctask.execute();
			} else {
				scheduledTasks.add(new DetailedGetterAsyncTask(this, this));
			}
		}
	}

	/**
	 * Every requester is added to the list and each request queues its own task, so the first
	 * forecast task to finish calls back all requesters gathered so far.
	 */
	public void requestForecastUpdate(CallbackFragment requester, boolean force) {
		if (forecastupdated && !force) {
			requester.callback(-2);
		} else {
			forecastrequester.add(requester);
			if (asynctask == null) {
				asynctask = new ForecastGetterAsyncTask(this, this);
				asynctask.execute();
			} else {
				scheduledTasks.add(new ForecastGetterAsyncTask(this, this));
			}
		}
	}

	/**
	 * Same cache-or-queue rule as the detailed update, keyed on countyupdated, which this class
	 * never resets.
	 */
	public void requestCountyUpdate(CallbackFragment requester, boolean force) {
		if (countyupdated && !force) {
			requester.callback(-2);
		} else {
			countyrequester = requester;

			if (asynctask == null) {
				asynctask = new CountyGetterAsyncTask(this, this);
				asynctask.execute();
			} else {
				scheduledTasks.add(new CountyGetterAsyncTask(this, this));
			}
		}
	}

	/**
	 * Returns false only when the listener list does not exist yet. Otherwise the fragment is
	 * added and, if a city is already known, receives its coordinates at once.
	 */
	public boolean registerAsLocationListener(CallbackFragment callbackFragment) {
		if (locationListeners != null) {
			locationListeners.add(callbackFragment);

			if (city == null && connected) {
				requestLocationUpdatesIfNeeded();
			} else if (city != null) {
				callbackFragment.locationCallback(city.eovx, city.eovy, true);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fragments call this when they go away, so later location callbacks no longer reach them.
	 */
	public void unRegisterAsLocationListener(CallbackFragment callbackFragment) {
		locationListeners.remove(callbackFragment);
	}

	/**
	 * A fragment registering after the ad decision gets showAds immediately with the stored
	 * bundle.
	 */
	public boolean registerAsAdMobListener(CallbackFragment callbackFragment) {
		if (adMobListeners != null) {
			adMobListeners.add(callbackFragment);

			if (mAdsCanBeShown) {
				callbackFragment.showAds(mAdsBundle);
			}

			return true;
		} else {
			return false;
		}
	}

	public void unRegisterAsAdMobListener(CallbackFragment callbackFragment) {
		adMobListeners.remove(callbackFragment);
	}

	/**
	 * Reports success with 0, clears the requester and hands the queue to the next scheduled task.
	 */
	@Override
	public void onWeatherMapGetterComplete() {
		if (weathermaprequester != null) {
			weathermaprequester.callback(0);
		}

		weathermaprequester = null;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	/**
	 * The error path mirrors the success path with -1, so the queue keeps moving after a failed
	 * download.
	 */
	@Override
	public void onWeatherMapGetterError() {
		if (weathermaprequester != null) {
			weathermaprequester.callback(-1);
		}

		weathermaprequester = null;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private FusedLocationProviderClient mLocationClient;

	/**
	 * Returns true when Play services is available. Otherwise it sets city from the saved last
	 * city and notifies the listeners, or, with no saved city, shows a dialog and asks the user to
	 * choose a city; it returns false in both of these cases.
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// Continue
			return true;

			// Google Play services was not available for some reason
		} else {

			//Shared prefs
			SharedPreferences prefs = getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
			// The saved value is the serialize form written in onStop.
			String cityname = prefs.getString("lastcity", null);

			if (cityname != null) {
				city = new City(cityname);
				getSupportActionBar().setTitle(city.name);

				for (CallbackFragment listener : locationListeners) {
					listener.locationCallback(city.eovx, city.eovy, true);
				}
			} else {
				new AlertDialog.Builder(this).setMessage(R.string.location_not_available_google_play).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

				getSupportActionBar().setTitle(R.string.choosecity);
			}

			return false;
		}
	}

	/**
	 * Needs the coarse location permission. With it, the last location is read at once and a
	 * passive update callback is registered only once, guarded by mLocationCallback. Without it,
	 * the permission flow starts, and onRequestPermissionsResult calls back here when permission
	 * is granted.
	 */
	public void requestLocationUpdatesIfNeeded() {
		if (hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			refreshLocation();
			if (mLocationCallback == null) {
				// Passive priority with interval 0 delivers only positions that other location
				// requests already produce. Each delivery triggers a fresh getLastLocation through
				// refreshLocation.
				LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_PASSIVE, 0L);
				mLocationCallback = new LocationCallback() {
					@Override
					public void onLocationResult(@NonNull LocationResult locationResult) {
						refreshLocation();
					}
				};
				mLocationClient.requestLocationUpdates(builder.build(), mLocationCallback, null);
			}
		} else {
			requestPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					getString(R.string.please_allow_location),
					GPS_PERMISSION_REQUEST_CODE);
		}
	}

	/**
	 * Clearing the field lets a later requestLocationUpdatesIfNeeded register a new callback.
	 */
	public void stopLocationUpdates() {
		if (mLocationCallback != null) {
			mLocationClient.removeLocationUpdates(mLocationCallback);
			mLocationCallback = null;
		}
	}

	/**
	 * Permission is checked again because this runs from the location callback as well as from
	 * requestLocationUpdatesIfNeeded.
	 */
	private void refreshLocation() {
		try {
			if (hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// The success listener runs on the main thread, so it can touch the action bar and
				// the listeners directly.
				mLocationClient.getLastLocation().addOnSuccessListener(location -> {
					if (location != null) {
						// pick the city closest to the current position in EOV coordinates
						MapProcessor mapProcessor = new MapProcessor();
						double[] coordinates = mapProcessor.gpsToEov(location.getLatitude(), location.getLongitude());

						// Linear scan for the smallest Euclidean distance in EOV units. The large
						// start value works as a sentinel, and an empty city list leaves mincity
						// null. Example: with the position at (650000, 240000), a city at (650300,
						// 240400) is 500 away and beats one that is 800 away.
						double minDist = 999999999;
						City mincity = null;

						for (City city : cities) {
							double dist1 = city.eovx - coordinates[0];
							double dist2 = city.eovy - coordinates[1];
							double dist = Math.sqrt(dist1 * dist1 + dist2 * dist2);

							if (dist < minDist) {
								minDist = dist;
								mincity = city;
							}
						}

						// Replaces any earlier city, including one picked in the search box,
						// whenever a position is known.
						city = mincity;
					}

					// A null location keeps the previous city. Only when there is still none is
					// the saved last city tried, and failing that a dialog asks the user to choose
					// a city.
					if (city == null) {
						SharedPreferences prefs = getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
						String cityname = prefs.getString("lastcity", null);
						if (cityname == null) {
							new AlertDialog.Builder(this).setMessage(R.string.location_not_available).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
							getSupportActionBar().setTitle(R.string.choosecity);
						} else {
							city = new City(cityname);
							getSupportActionBar().setTitle(city.name);

							for (CallbackFragment listener : locationListeners) {
								listener.locationCallback(city.eovx, city.eovy, true);
							}
						}
					} else {
						getSupportActionBar().setTitle(city.name);

						for (CallbackFragment listener : locationListeners) {
							listener.locationCallback(city.eovx, city.eovy, true);
						}
					}
				});
			} else {
				requestPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						getString(R.string.please_allow_location),
						GPS_PERMISSION_REQUEST_CODE);
			}
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Success marks the detailed data fresh until the next onStop, then starts the next queued
	 * task.
	 */
	@Override
	public void onDetailedGetterComplete() {
		if (detailedrequester != null) {
			detailedrequester.callback(0);
		}

		detailedrequester = null;

		detailedupdated = true;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	@Override
	public void onDetailedGetterError() {
		if (detailedrequester != null) {
			detailedrequester.callback(-1);
		}

		detailedrequester = null;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	/**
	 * Calls back every forecast requester and empties the list, so the next forecast task starts
	 * with only the requesters that arrive after this point.
	 */
	@Override
	public void onForecastGetterComplete() {
		for (CallbackFragment listener : forecastrequester) {
			listener.callback(0);
			forecastupdated = true;
		}

		forecastrequester.clear();

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	/**
	 * Empties the list after calling each requester, so later forecast tasks do not call them
	 * again.
	 */
	@Override
	public void onForecastGetterError() {
		if (forecastrequester != null) {
			for (CallbackFragment listener : forecastrequester) {
				listener.callback(-1);
			}
		}

		forecastrequester.clear();

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	/**
	 * Success marks the county data fresh, so later non-forced county requests answer -2 for the
	 * life of the activity.
	 */
	@Override
	public void onCountyGetterComplete() {
		if (countyrequester != null) {
			countyrequester.callback(0);
		}

		countyrequester = null;

		countyupdated = true;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	@Override
	public void onCountyGetterError() {
		if (countyrequester != null) {
			countyrequester.callback(-1);
		}

		countyrequester = null;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	/**
	 * DialogFragment that returns a dialog supplied beforehand through setDialog instead of
	 * building one; setDialog has to be called before the fragment is shown.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog mDialog = null;

		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}

	/**
	 * Returns the current city, however it was set (search, nearest to the position, or restored
	 * from preferences); null until one is known.
	 */
	public City getClosestCity() {
		return city;
	}

	/**
	 * Later checks override earlier ones, so the last matching code wins, and any code not listed
	 * keeps the default sunny drawable. Codes ending in n map to night drawables. Example: "01d"
	 * at 18:30 gives p_sunset, because the hour 18 is above 17, while at 17:59 it stays
	 * p_sunshine.
	 */
	public void setActivityBackground(String code) {
		int drawableresource;

		if (code.equals("01d") || code.equals("02d")) {
			drawableresource = R.drawable.p_sunshine;
		} else {
			drawableresource = R.drawable.sunny;
		}

		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 17 && (code.equals("01d") || code.equals("02d"))) {
			drawableresource = R.drawable.p_sunset;
		}

		if (code.equals("01n") || code.equals("02n")) {
			drawableresource = R.drawable.p_nightclear;
		}

		if (code.equals("03d")) {
			drawableresource = R.drawable.p_scattered;
		}

		if (code.equals("04d")) {
			drawableresource = R.drawable.p_broken2;
		}

		if (code.equals("03n") || code.equals("04n")) {
			drawableresource = R.drawable.p_nightcloudy2;
		}

		if (code.equals("11d")) {
			drawableresource = R.drawable.p_shower;
		}

		if (code.equals("09d") || code.equals("10d")) {
			drawableresource = R.drawable.p_rain;
		}

		if (code.equals("09n") || code.equals("10n")) {
			drawableresource = R.drawable.p_nightrain;
		}

		if (code.equals("11n")) {
			drawableresource = R.drawable.p_tstorm;
		}

		if (code.equals("13d")) {
			drawableresource = R.drawable.p_snow;
		}

		if (code.equals("13n")) {
			drawableresource = R.drawable.p_nightsnow2;
		}

		if (code.equals("50d")) {
			drawableresource = R.drawable.p_fog2;
		}

		if (code.equals("50n")) {
			drawableresource = R.drawable.p_nightfog;
		}

		Drawable myimage = ResourcesCompat.getDrawable(getResources(), drawableresource, getTheme());
		// Tints the chosen image with translucent black drawn only over its own pixels (SRC_ATOP),
		// darkening it before it becomes the window background.
		myimage.setColorFilter(0x63000000, PorterDuff.Mode.SRC_ATOP);
		getWindow().setBackgroundDrawable(myimage);
	}

	/**
	 * Same cache-or-queue rule as the other requests, keyed on uvupdated; the requester is a
	 * FreetimeFragment, and only the latest one is kept.
	 */
	public void requestUVUpdate(FreetimeFragment requester, boolean force) {
		if (uvupdated && !force) {
			requester.callback(-2);
		} else {
			uvrequester = requester;
			if (asynctask == null) {
				asynctask = new UvGetterAsyncTask(this, this);
				asynctask.execute();
			} else {
				scheduledTasks.add(new UvGetterAsyncTask(this, this));
			}
		}
	}

	/**
	 * Same cache-or-queue rule, keyed on waterupdated, which this class never resets once it is
	 * set.
	 */
	public void requestWaterUpdate(FreetimeFragment requester, boolean force) {
		if (waterupdated && !force) {
			requester.callback(-2);
		} else {
			waterrequester = requester;
			if (asynctask == null) {
				asynctask = new WaterGetterAsyncTask(this, this);
				asynctask.execute();
			} else {
				scheduledTasks.add(new WaterGetterAsyncTask(this, this));
			}
		}
	}

	/**
	 * Same cache-or-queue rule, keyed on bioupdated; only the latest requester is held in
	 * biorequester.
	 */
	public void requestBioUpdate(FreetimeFragment requester, boolean force) {
		if (bioupdated && !force) {
			requester.callback(-2);
		} else {
			biorequester = requester;
			if (asynctask == null) {
				asynctask = new BioGetterAsyncTask(this, this);
				asynctask.execute();
			} else {
				scheduledTasks.add(new BioGetterAsyncTask(this, this));
			}
		}
	}

	/**
	 * Success marks the UV data fresh for the life of the activity and passes the queue on.
	 */
	@Override
	public void onUvGetterComplete() {
		if (uvrequester != null) {
			uvrequester.callback(0);
		}

		uvrequester = null;

		uvupdated = true;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	@Override
	public void onUvGetterError() {
		if (uvrequester != null) {
			uvrequester.callback(-1);
		}

		uvrequester = null;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	/**
	 * Success marks the water data fresh and starts the next queued task, if any.
	 */
	@Override
	public void onWaterGetterComplete() {
		if (waterrequester != null) {
			waterrequester.callback(0);
		}

		waterrequester = null;

		waterupdated = true;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	@Override
	public void onWaterGetterError() {
		if (waterrequester != null) {
			waterrequester.callback(-1);
		}

		waterrequester = null;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	/**
	 * Success marks the bio data fresh and starts the next queued task, if any.
	 */
	@Override
	public void onBioGetterComplete() {
		if (biorequester != null) {
			biorequester.callback(0);
		}

		biorequester = null;

		bioupdated = true;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	@Override
	public void onBioGetterError() {
		if (biorequester != null) {
			biorequester.callback(-1);
		}

		biorequester = null;

		if (scheduledTasks.isEmpty()) {
			asynctask = null;
		} else {
			asynctask = scheduledTasks.remove(0);
			asynctask.execute();
		}
	}

	/**
	 * Shows the about text as HTML; the link step must follow show() for the same reason as in the
	 * consent dialog.
	 */
	private void showAbout() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Welroro").setPositiveButton("OK", null).setMessage(Html.fromHtml(getString(R.string.about)));

		AlertDialog dialog = alert.create();
		dialog.show();

		//linkify the message tv of our alertdialog to display tappable link
		TextView message = dialog.findViewById(android.R.id.message);
		Linkify.addLinks(message, Linkify.WEB_URLS);
	}

	private void showPrivacyPolicy() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.action_privacy_policy).setPositiveButton("OK", null).setMessage(Html.fromHtml(getString(R.string.privacy_policy)));

		AlertDialog dialog = alert.create();
		dialog.show();

		//linkify the message tv of our alertdialog to display tappable link
		TextView message = dialog.findViewById(android.R.id.message);
		Linkify.addLinks(message, Linkify.WEB_URLS);
	}

	/**
	 * Preselects the stored choice; when consent was never asked, -1 leaves both options
	 * unselected.
	 */
	private void showPersonalizedAds() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final SharedPreferences prefs = getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);

		final boolean consentPresented = prefs.getBoolean("adsConsentShown", false);
		final boolean personalizedAds = prefs.getBoolean("personalizedAds", false);

		int selectedItem = 0;
		String[] personalizedAdsItems = {getString(R.string.personalized_ads_ok), getString(R.string.personalized_ads_not_ok)};

		AlertDialog.Builder builder = alert.setTitle(R.string.action_personalized_ads);

		if (consentPresented) {
			selectedItem = personalizedAds ? 0 : 1;
		} else {
			selectedItem = -1;
		}

		// Picking an option stores it, applies it at once through showAds and the cookie setting,
		// and closes the dialog. Picking the option that is already selected applies it again.
		builder.setSingleChoiceItems(personalizedAdsItems, selectedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						//Shared preferences
						prefs.edit().putBoolean("adsConsentShown", true).putBoolean("personalizedAds", true).commit();

						showAds(null);
						// enable Gemius cookies
						Config.enableCookies();
						dialog.dismiss();
						break;
					case 1:
						//Shared preferenecs
						prefs.edit().putBoolean("adsConsentShown", true).putBoolean("personalizedAds", false).commit();

						Bundle adsBundle = new Bundle();
						adsBundle.putString("npa", "1");
						showAds(adsBundle);

						// disable Gemius cookies
						Config.disableCookies(MainActivity.this);
						dialog.dismiss();
						break;
				}
			}
		});

		builder.create().show();

	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults array occurs when the request was interrupted, and it is handled
		// like a denial.
		switch (requestCode) {
			case GPS_PERMISSION_REQUEST_CODE:
				// On grant, the flow restarts and now passes the permission check. On denial, the
				// user is told location is unavailable and asked to choose a city.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestLocationUpdatesIfNeeded();
				} else {
					new AlertDialog.Builder(this).setMessage(R.string.location_not_available).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
					getSupportActionBar().setTitle(R.string.choosecity);
				}
				break;
		}
	}

	/**
	 * Shared check used before every location call in this class.
	 */
	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context,
				permission) == PackageManager.PERMISSION_GRANTED;
	}

	private static void requestPermission(AppCompatActivity context,
										  String permission,
										  String rationaleText,
										  int requestCode) {
		// When a rationale is due, the permission is not requested again here; the user gets a
		// toast and a dialog and is asked to choose a city in the search box. Only otherwise does
		// the system permission dialog appear, with its answer arriving in
		// onRequestPermissionsResult under requestCode.
		if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
			Toast.makeText(context, rationaleText, Toast.LENGTH_LONG).show();
			new AlertDialog.Builder(context).setMessage(R.string.location_not_available).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();
			context.getSupportActionBar().setTitle(R.string.choosecity);
		} else {
			ActivityCompat.requestPermissions(context, new String[]{permission}, requestCode);
		}
	}
}
