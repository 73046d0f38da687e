/*
 * Shows current weather and a set of map images for the city returned by getClosestCity, and steps
 * four map views through a ViewFlipper. onCreateView wires the views, then asks the MainActivity
 * for a map update, location reports and ads, passing this fragment; results come back through
 * callback, locationCallback, showAds and the getter listener methods. Weather comes from JSON
 * stored under the "now" key in shared preferences, which fillInTextViews parses into the labels.
 * Map frames are PNG files in the app files directory, which drawMap decodes and marks with a
 * cross at the reported position. A Handler loop driven by isPlaying shows the next frame every
 * 800 ms while the fragment is resumed.
 */
package hu.welroro.now;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import hu.welroro.CallbackFragment;
import hu.welroro.MainActivity;
import hu.welroro.R;
import hu.welroro.now.WeatherGetterAsyncTask.WeatherGetterCompleteListener;
import hu.welroro.now.WeatherMapGetterAsyncTask.WeatherMapGetterCompleteListener;
import hu.welroro.utils.City;
import hu.welroro.utils.ImageViewerActivity;
import hu.welroro.utils.MyLocation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as the target of the activity's callbacks, of both getter tasks' listeners and of the swipe
 * layout's refresh, so every result lands on this one instance.
 */
public class NowFragment extends Fragment implements CallbackFragment,
        WeatherMapGetterCompleteListener, WeatherGetterCompleteListener, OnRefreshListener
{

    private RelativeLayout tempView;

    TextView     tempText;
    private TextView     humidityText;
    private TextView     pressureText;

    TextView     lastUpdatedText;
    private TextView     windText;
    private TextView     windLabel;
    private TextView     humidityLabel;
    private TextView     pressureLabel;
    private ImageView cloudmapView;
    private ImageView cloudmapView1;
    private ImageView cloudmapView2;
    private ImageView cloudmapView3;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton fullscreenButton;
    /**
     * Its four children are the map views, and callback resets it to child 0 after each map
     * result.
     */
    ViewFlipper cloudMapFlipper;
    private ProgressBar weatherProgress, playProgress, mapProgress;

    private ImageView weatherImageView;
    /**
     * The handler and runnable form the animation loop: each changeCloudMap call re-posts
     * runnable, and onPause removes any pending post.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Pixel sizes set by setSizes. Width is the screen's shorter side in portrait, or a share of
     * the longer side in landscape, and the map, temperature box and text sizes all derive from
     * it.
     */
    private int width;
    private int height;
    private float density;

    private MainActivity activity;

    private AdView mAdView;

    private SwipeRefreshLayout swipeLayout;

    /**
     * City whose weather was last requested. locationCallback compares names with it so weather is
     * fetched only when the closest city changes.
     */
    private City lastcity;

    /**
     * Last reported position, null until locationCallback runs. drawMap places the marker here and
     * the viewer intents carry it.
     */
    private MyLocation location;

    /**
     * True from onWeatherMapGetterComplete until the pause click. Gates whether changeCloudMap and
     * onResume keep posting frames.
     */
    private boolean isPlaying = false;
    /**
     * Set once callback has handled a result, so later location reports may redraw the map with a
     * moved marker.
     */
    private boolean mapready;
    /**
     * Cleared by either weather getter callback. While it is still true, the 4-second fallback in
     * onCreateView fetches weather itself.
     */
    private boolean weatherNotUpdated = true;

    public NowFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_now, container, false);

        cloudMapFlipper = rootView.findViewById(R.id.cloudMapViewFlipper);

        lastUpdatedText = rootView.findViewById(R.id.LastTimeUpdatedText);
        tempText = rootView.findViewById(R.id.tempTextView);
        tempView = rootView.findViewById(R.id.tempView);
        windText = rootView.findViewById(R.id.windTextView);
        humidityText = rootView.findViewById(R.id.humidityTextView);
        pressureText = rootView.findViewById(R.id.pressureTextView);
        windLabel = rootView.findViewById(R.id.windLabel);
        humidityLabel = rootView.findViewById(R.id.humidityLabel);
        pressureLabel = rootView.findViewById(R.id.pressureLabel);
        playButton = rootView.findViewById(R.id.playButton);
        nextButton = rootView.findViewById(R.id.nextButton);
        fullscreenButton = rootView.findViewById(R.id.fullscreenButton);
        weatherProgress = rootView.findViewById(R.id.weatherProgress);
        playProgress = rootView.findViewById(R.id.playProgress);
        mapProgress = rootView.findViewById(R.id.mapProgress);



        // The cast throws if the host is not a MainActivity. The fragment relies on its city,
        // update and listener methods throughout.
        activity = ((MainActivity) getActivity());

        cloudmapView = rootView.findViewById(R.id.cloudMapView);
        cloudmapView1 = rootView.findViewById(R.id.cloudMapView1);
        cloudmapView2 = rootView.findViewById(R.id.cloudMapView2);
        cloudmapView3 = rootView.findViewById(R.id.cloudMapView3);

        // Starts on child 0, the only view drawMap(false) fills.
        cloudMapFlipper.setDisplayedChild(0);

        weatherImageView= rootView.findViewById(R.id.weatherImageView);

        // The flipper cross-fades between frames whenever showNext runs.
        Animation in = AnimationUtils.loadAnimation(activity,android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(activity,android.R.anim.fade_out);

        cloudMapFlipper.setInAnimation(in);
        cloudMapFlipper.setOutAnimation(out);



        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        // No map result has arrived yet, so locationCallback must not redraw until callback sets
        // this.
        mapready = false;


        // Created in onCreateView, so it posts to the main thread's looper, where the views can be
        // touched.
        handler = new Handler();
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                changeCloudMap();
            }

        };

        playButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Playback needs a heap limit of at least 24,000,000 bytes (maxMemory is in
                // bytes). Below that, only a toast is shown and nothing is downloaded.
                if (Runtime.getRuntime().maxMemory() >= 24 * 10000 * 100)
                {
                    // Pausing cancels the pending frame and shows the next button for manual
                    // stepping.
                    if (isPlaying)
                    {
                        playButton.setImageResource(R.drawable.ic_action_play);
                        handler.removeCallbacks(runnable);
                        isPlaying = false;
                        nextButton.setVisibility(View.VISIBLE);
                    } else
                    {
                        // The spinner stands in for the button until onWeatherMapGetterComplete or
                        // onWeatherMapGetterError makes it visible again.
                        playProgress.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.INVISIBLE);
                        new WeatherMapGetterAsyncTask(getActivity(), NowFragment.this, true).execute();
                    }
                } else
                {
                    Toast.makeText(activity, R.string.no_memory_for_radar, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The next button is shown only after a pause, and callback hides it again.
        nextButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                changeCloudMap();
            }
        });



        fullscreenButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                fullscreenCloudMap();
            }
        });

        // Remembered so the first locationCallback fetches weather only if the closest city then
        // differs from this one.
        lastcity = activity.getClosestCity();


        // Asks for a map update and passes this fragment, which implements callback(int).
        activity.requestWeatherMapUpdate(this);

        // Location reports then arrive in locationCallback, which triggers the normal weather
        // fetch.
        activity.registerAsLocationListener(this);
        Handler fallbackHandler = new Handler();

        // If neither weather callback has fired within 4000 ms, for example because no location
        // report triggered a fetch, weather is requested for whatever city is closest at that
        // moment.
        fallbackHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                if (weatherNotUpdated)
                {
                    City currentClosestCity = activity.getClosestCity();
                    new WeatherGetterAsyncTask(getActivity(), NowFragment.this, currentClosestCity).execute();
                }

            }
        }, 4000);
        mAdView = rootView.findViewById(R.id.adView);
        // Ads are registered only when the layout includes an ad view; showAds checks for null as
        // well.
        if (mAdView != null)
        {
            activity.registerAsAdMobListener(this);
        }

        return rootView;
    }

    /**
     * Receives a map update result. Every code stops the refresh spinner, hides the next button
     * and returns to child 0. Code 0 stamps the current time and code -1 shows a fixed text
     * instead of a time; both then draw from the stored file. Code -2 shows the stored update time
     * from preferences and draws only if the first view has no image yet. Any other code does
     * nothing beyond the first three steps.
     */
    @Override
    public void callback(int result)
    {
        swipeLayout.setRefreshing(false);

        nextButton.setVisibility(View.GONE);
        cloudMapFlipper.setDisplayedChild(0);

        if (result == 0)
        {
            // Formats with the Hungarian locale as year.month.day. followed by hour:minute in
            // 24-hour form.
            lastUpdatedText.setText("frissítve: " + new SimpleDateFormat("yyyy.MM.dd. HH:mm", new Locale("hu")).format(Calendar.getInstance().getTime()));
            mapready = true;

            drawMap(false);
        }
        if (result == -1)
        {
            lastUpdatedText.setText("frissítési hiba");
            mapready = true;
            // Whatever map file is already stored is still drawn, so a failed update keeps the
            // older map visible.
            drawMap(false);

        }
        if (result == -2)
        {

            SharedPreferences sp = getActivity().getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
            // A stored value of 0 means no update time was saved, so the label keeps its current
            // text.
            long lastupdateinmillis = sp.getLong("weathermapupdated", 0);
            Calendar lastupdate = Calendar.getInstance();
            if (lastupdateinmillis != 0)
            {
                lastupdate.setTimeInMillis(lastupdateinmillis);
                lastUpdatedText.setText("frissítve: " + new SimpleDateFormat("yyyy.MM.dd. HH:mm", new Locale("hu")).format(lastupdate.getTime()));
            }

            // Draws only when nothing is shown yet, so an image already in place is left alone.
            if(cloudmapView.getDrawable()==null)
            {
                mapready = true;
                drawMap(false);
            }


        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sizes are recomputed on each resume, which picks up orientation changes.
        setSizes();
        // Goes on with the animation that onPause stopped.
        if (isPlaying)
        {
            handler.postDelayed(runnable, 800);
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the loop while the fragment is not in front. isPlaying stays true so onResume can
        // restart it.
        handler.removeCallbacks(runnable);
    }

    /**
     * Derives view sizes from the display. It takes a working width, sizes the four map views at a
     * 640:480 ratio and the temperature box from it, then scales text and the weather icon against
     * a 320 dp baseline.
     */
    private void setSizes()
    {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        width = metrics.widthPixels;

        height = metrics.heightPixels;
        density = metrics.density;

        // Normalises to portrait so width is always the shorter side whatever the rotation; for
        // example, 1920x1080 becomes width 1080 and height 1920.
        if (height < width)
        {

            int tmp = height;
            height = width;
            width = tmp;
        }



        // In landscape the width becomes a fraction of the long side: 32% on screens above the
        // large size class, otherwise 48%. On a normal screen with a long side of 1920, 1920 ×
        // 0.48 = 921.6, truncated to 921.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            int t = height;
            height = width;

            if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
            {
                width = (int) (t * 0.32f);
            } else
            {
                width = (int) (t * 0.48f);
            }
        }
        // Subtracts 24 px (1.5 × 16), then scales to a 640:480 aspect. Width 1080 gives (1080 −
        // 24) / 640 × 480 = 792.
        double cloudmap_height= ((double)width - (1.5f*16f))/640f*480f;


        cloudmapView.getLayoutParams().height = (int) cloudmap_height;
        cloudmapView1.getLayoutParams().height = (int) cloudmap_height;
        cloudmapView2.getLayoutParams().height = (int) cloudmap_height;
        cloudmapView3.getLayoutParams().height = (int) cloudmap_height;

        // Uses integer math: width 1080 gives (1072 / 5) × 2 = 214 × 2 = 428.
        tempView.getLayoutParams().height = ((width - 1 * 8) / 5) * (2);

        // After each layout, forces the box square by setting its height to its measured width.
        tempView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                if (tempView.getWidth() != tempView.getHeight())
                {
                    tempView.getLayoutParams().height = tempView.getWidth();
                }

            }

        });

        cloudmapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Multiplies before dividing, so a width under 640 does not round down to 0. The
                // +1 keeps a one-pixel rounding gap from forcing another resize.
                if (cloudmapView.getWidth() * 480 / 640 > cloudmapView.getHeight() + 1)
                {

                    double imageheight = (double) cloudmapView.getWidth() / 640f * 480f;
                    cloudmapView.getLayoutParams().height = (int) imageheight;
                    cloudmapView1.getLayoutParams().height = (int) imageheight;
                    cloudmapView2.getLayoutParams().height = (int) imageheight;
                    cloudmapView3.getLayoutParams().height = (int) imageheight;


                }

            }

        });

        // Converts the width to dp. With 1080 px at density 3 this is 360 dp, so the temperature
        // becomes (int)(1.125 × 30) = 33 dip and the other labels (int)16.875 = 16 dip.
        double resolutionScale = (double) width / density;


        tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)((resolutionScale / 320f) * 30));
        windText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) ((resolutionScale / 320f) * 15));
        humidityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) ((resolutionScale / 320f) * 15));
        pressureText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) ((resolutionScale / 320f) * 15));
        windLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) ((resolutionScale / 320f) * 15));
        humidityLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) ((resolutionScale / 320f) * 15));
        pressureLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) ((resolutionScale / 320f) * 15));

        // The icon side is 50 dp scaled the same way, converted to pixels and rounded. For the
        // example above, 56.25 × 3 + 0.5 = 169.25, so the icon is 169 px.
        weatherImageView.getLayoutParams().height = (int) (((resolutionScale / 320f) * 50)*density+0.5f);
        weatherImageView.getLayoutParams().width = (int) (((resolutionScale / 320f) * 50)*density+0.5f);




    }

    /**
     * Parses the stored weather JSON and fills the icon, wind, humidity, pressure and temperature
     * views. It does nothing if the fragment is detached or no JSON is stored. Any exception while
     * parsing or filling is caught and ignored, and views not yet reached keep their old text.
     */
    private void fillInTextViews()
    {

        // Hidden first, so the spinner goes away even when there is nothing to show.
        weatherProgress.setVisibility(View.INVISIBLE);
        if (getActivity() != null)
        {
            SharedPreferences sp = getActivity().getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
            String weatherJson = sp.getString("now", null);
            WeatherObject weather = null;
            if (weatherJson != null)
            {
                try
                {
                    Gson g = new Gson();
                    weather = g.fromJson(weatherJson, WeatherObject.class);
                    // Only the first entry of the weather list is used. Its icon code also sets
                    // the activity background and picks the drawable below.
                    String icon = weather.weather.get(0).icon;
                    ((MainActivity) getActivity()).setActivityBackground(icon);
                    // Each later line overrides the result only when its own code matches, and any
                    // code not listed keeps R.drawable.sunny. From 03 onward, day and night
                    // variants share one drawable.
                    int resID = icon.equals("01d") ? R.drawable.n : R.drawable.sunny;
                    resID = icon.equals("01n") ? R.drawable.et : resID;
                    resID = icon.equals("02d") ? R.drawable.nf : resID;
                    resID = icon.equals("02n") ? R.drawable.ef : resID;
                    resID = (icon.equals("03d") || icon.equals("03n")) ? R.drawable.vf : resID;
                    resID = (icon.equals("04d") || icon.equals("04n")) ? R.drawable.kf : resID;
                    resID = (icon.equals("09d") || icon.equals("09n")) ? R.drawable.eso1 : resID;
                    resID = (icon.equals("10d") || icon.equals("10n")) ? R.drawable.eso4 : resID;
                    resID = (icon.equals("11d") || icon.equals("11n")) ? R.drawable.ziv : resID;
                    resID = (icon.equals("13d") || icon.equals("13n")) ? R.drawable.h : resID;
                    resID = (icon.equals("50d") || icon.equals("50n")) ? R.drawable.k : resID;
                    weatherImageView.setImageDrawable(getResources().getDrawable(resID));
                    String deg = "";
                    // Splits the circle into eight 45° sectors centred on 0, 45 … 315; for
                    // example, 100 falls between 67.5 and 112.5. The sector around 0 gets the same
                    // label at both ends of the range. A value of 360 or more leaves the label
                    // empty.
                    if (weather.wind.deg < 22.5)
                    {

                        deg = "É";
                    } else if (weather.wind.deg < 67.5)
                    {
                        deg = "ÉK";
                    } else if (weather.wind.deg < 112.5)
                    {
                        deg = "K";
                    } else if (weather.wind.deg < 157.5)
                    {
                        deg = "DK";
                    } else if (weather.wind.deg < 202.5)
                    {
                        deg = "D";
                    } else if (weather.wind.deg < 247.5)
                    {
                        deg = "DNY";
                    } else if (weather.wind.deg < 292.5)
                    {
                        deg = "NY";
                    } else if (weather.wind.deg < 337.5)
                    {
                        deg = "ÉNY";
                    } else if (weather.wind.deg < 360.0)
                    {
                        deg = "É";
                    }

                    // Multiplies by 3.6, which converts metres per second to km/h; 5.0 gives 18.
                    windText.setText((int) Math.round(weather.wind.speed * 3.6) + " km/h " + deg);
                    // Humidity and pressure are rounded to whole numbers.
                    humidityText.setText((int) Math.round(weather.main.humidity) + " %");
                    pressureText.setText((int) Math.round(weather.main.pressure) + " mBar");
                    // Rounds to one decimal: 21.47 becomes 214.7, then 215, then 21.5.
                    tempText.setText(Math.round(weather.main.temp * 10.0)/10.0 + "°");
                } catch (Exception e)
                {
                }

            }


        }
    }

    /**
     * Stores the reported position and fetches weather when no city was remembered or the closest
     * city's name changed. Once a map result has arrived, it also redraws the map so the marker
     * follows the new position.
     */
    @Override
    public void locationCallback(double lat, double lon, boolean ineov)
    {
        this.location = new MyLocation(lat, lon, ineov);

        if ((lastcity == null) || (lastcity!=null && !(activity.getClosestCity().name.equals(lastcity.name))))
        {
            lastcity = activity.getClosestCity();

            // fillInTextViews hides this spinner again, on success and, since location is now set,
            // on error too.
            weatherProgress.setVisibility(View.VISIBLE);
            new WeatherGetterAsyncTask(getActivity(), this, activity.getClosestCity()).execute();

        }
        if (mapready)
        {
            drawMap(false);
        }

    }

    /**
     * Loads an ad request into the ad view, attaching the given bundle as AdMob network extras
     * when one is passed.
     */
    @Override
    public void showAds(Bundle adsBundle)
    {
        if (mAdView != null)
        {
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            if (adsBundle != null)
            {
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, adsBundle);
            }
            AdRequest adRequest = adRequestBuilder.build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Each step re-posts itself every 800 ms only while isPlaying and the fragment is resumed;
     * onResume starts it again. A manual "next" click does not start the loop.
     */
    private void changeCloudMap()
    {
        // ViewFlipper wraps from the last child back to child 0, so the frames cycle.
        cloudMapFlipper.showNext();
        if(isPlaying && isResumed())
        {
            handler.postDelayed(runnable, 800);
        }
    }

    /**
     * Child i of the flipper is cloudmapView i (child 0 is cloudmapView), so the shown child's own
     * click handler opens the frame it shows.
     */
    private void fullscreenCloudMap()
    {
        // A view that has no click handler yet does nothing when clicked here.
        switch (cloudMapFlipper.getDisplayedChild())
        {
            case 0:
                cloudmapView.performClick();
                break;
            case 1:
                cloudmapView1.performClick();
                break;
            case 2:
                cloudmapView2.performClick();
                break;
            case 3:
                cloudmapView3.performClick();
                break;
        }

    }


    /**
     * Decodes cloudmap.png from the files directory into the first view with a cross at the
     * reported position. With play set, it also decodes cloudmap2, cloudmap1 and cloudmap0 into
     * views 1, 2 and 3. Each view's click opens ImageViewerActivity with the frames listed from
     * the one it shows. It returns without drawing if there is no activity or directory, or if the
     * main file is absent or fails to decode.
     */
    private void drawMap(boolean play)
    {
        // Hidden at once, even when nothing can be drawn.
        mapProgress.setVisibility(View.INVISIBLE);
        Activity a = getActivity();
        if (a != null)
        {
            File downloaddir = a.getFilesDir();
            if (downloaddir != null)
            {
                File mapFile = new File(downloaddir,"cloudmap.png");
                if (mapFile.exists())
                {
                    Bitmap bm0 = BitmapFactory.decodeFile(mapFile.getAbsolutePath());
                    if (bm0 != null)
                    {

                        // Copies onto a new mutable RGB_565 bitmap because the marker is drawn
                        // onto it. This format uses 2 bytes per pixel and has no alpha.
                        Bitmap alteredBitmap = Bitmap.createBitmap(bm0.getWidth(), bm0.getHeight(), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(alteredBitmap);
                        canvas.drawBitmap(bm0, 0, 0, null);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setDither(true);
                        paint.setColor(Color.parseColor("#000000")); // marker color
                        paint.setStyle(Paint.Style.FILL);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setStrokeWidth(3); // marker line width
                        // These stay 0 without a location, but the cross is drawn only when a
                        // location is known.
                        int finX=0;
                        int finY = 0;
                        if (location != null)
                        {
                            MapProcessor mp = new MapProcessor();
                            // MapProcessor turns the position into pixel coordinates on the map
                            // image, with x at index 0 and y at index 1.
                            int[] coords = mp.getPixelFromLocation(location);
                            finX = coords[0];
                            finY = coords[1];
                            if (location != null)
                            {

                                // Two diagonals through the point form an X. At (100, 50) they run
                                // from (112, 62) to (88, 38) and from (112, 38) to (88, 62).
                                canvas.drawLine(finX+12, finY+12, finX-12, finY -12, paint);
                                canvas.drawLine(finX + 12, finY -12, finX-12, finY+12, paint);

                            }
                        }

                        cloudmapView.setImageBitmap(alteredBitmap);

                        // Without play, the viewer gets only this file. The play branch replaces
                        // this listener with one listing all four frames.
                        cloudmapView.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {

                                    Intent i = new Intent(getActivity(), ImageViewerActivity.class);

                                    i.putExtra("uri", "file://" + mapFile.getAbsolutePath());
                                    if (location != null)
                                    {
                                    i.putExtra("lat", location.lat);
                                    i.putExtra("lon", location.lon);
                                    i.putExtra("ineov", location.ineov);

                                    }
                                    startActivity(i);

                            }
                        });

                        // Frames are used only when all three files exist; otherwise views 1 to 3
                        // keep their earlier images and handlers.
                        if (play)
                        {
                            final File firstFrameFile = new File(downloaddir,"cloudmap0.png");
                            final File secondFrameFile = new File(downloaddir,"cloudmap1.png");
                            final File thirdFrameFile = new File(downloaddir,"cloudmap2.png");

                            if (firstFrameFile.exists() && secondFrameFile.exists() && thirdFrameFile.exists())
                            {

                                cloudmapView.setOnClickListener(new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {

                                            Intent i = new Intent(getActivity(), ImageViewerActivity.class);

                                            // Each handler lists the frames starting from the
                                            // one its view shows, in the same cyclic order as the
                                            // flipper.
                                            i.putExtra("uri", "file://" + mapFile.getAbsolutePath());
                                            i.putExtra("uri2", "file://" + thirdFrameFile.getAbsolutePath());
                                            i.putExtra("uri3", "file://" + secondFrameFile.getAbsolutePath());
                                            i.putExtra("uri4", "file://" + firstFrameFile.getAbsolutePath());

                                            if (location != null)
                                            {
                                            i.putExtra("lat", location.lat);
                                            i.putExtra("lon", location.lon);
                                            i.putExtra("ineov", location.ineov);
                                            }
                                            startActivity(i);

                                    }
                                });
                                // Reuses bm0, alteredBitmap, canvas and paint, so the cross sits
                                // at the same pixel as on the main map. This block fills
                                // cloudmapView1 with cloudmap2 and also sets cloudmapView3's
                                // handler.
                                bm0 = BitmapFactory.decodeFile(thirdFrameFile.getAbsolutePath());
                                if (bm0 != null)
                                {

                                    alteredBitmap = Bitmap.createBitmap(bm0.getWidth(), bm0.getHeight(), Bitmap.Config.RGB_565);
                                    canvas = new Canvas(alteredBitmap);
                                    canvas.drawBitmap(bm0, 0, 0, null);
                                    if (location != null)
                                    {
                                        canvas.drawLine(finX + 12, finY + 12, finX - 12, finY - 12, paint);
                                        canvas.drawLine(finX + 12, finY - 12, finX - 12, finY + 12, paint);

                                    }
                                    cloudmapView1.setImageBitmap(alteredBitmap);

                                    // cloudmapView3 shows cloudmap0, so its list starts there and
                                    // continues in flipper order: main map, cloudmap2, cloudmap1.
                                    cloudmapView3.setOnClickListener(new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {

                                                Intent i = new Intent(getActivity(), ImageViewerActivity.class);
                                                i.putExtra("uri", "file://" + firstFrameFile.getAbsolutePath());
                                                i.putExtra("uri2", "file://" + mapFile.getAbsolutePath());
                                                i.putExtra("uri3", "file://" + thirdFrameFile.getAbsolutePath());
                                                i.putExtra("uri4", "file://" + secondFrameFile.getAbsolutePath());
                                                if (location != null)
                                                {
                                                i.putExtra("lat", location.lat);
                                                i.putExtra("lon", location.lon);
                                                i.putExtra("ineov", location.ineov);
                                                }
                                                startActivity(i);

                                        }
                                    });
                                }

                                // cloudmapView2 gets cloudmap1 and its own handler, whose list
                                // runs cloudmap1, cloudmap0, main map, cloudmap2.
                                bm0 = BitmapFactory.decodeFile(secondFrameFile.getAbsolutePath());
                                if (bm0 != null)
                                {

                                    alteredBitmap = Bitmap.createBitmap(bm0.getWidth(), bm0.getHeight(), Bitmap.Config.RGB_565);
                                    canvas = new Canvas(alteredBitmap);
                                    canvas.drawBitmap(bm0, 0, 0, null);
                                    if (location != null)
                                    {
                                        canvas.drawLine(finX + 12, finY + 12, finX - 12, finY - 12, paint);
                                        canvas.drawLine(finX + 12, finY - 12, finX - 12, finY + 12, paint);

                                    }
                                    cloudmapView2.setImageBitmap(alteredBitmap);

                                    cloudmapView2.setOnClickListener(new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {

                                                Intent i = new Intent(getActivity(), ImageViewerActivity.class);
                                                i.putExtra("uri", "file://" + secondFrameFile.getAbsolutePath());
                                                i.putExtra("uri2", "file://" + firstFrameFile.getAbsolutePath());
                                                i.putExtra("uri3", "file://" + mapFile.getAbsolutePath());
                                                i.putExtra("uri4", "file://" + thirdFrameFile.getAbsolutePath());
                                                if (location != null)
                                                {
                                                i.putExtra("lat", location.lat);
                                                i.putExtra("lon", location.lon);
                                                i.putExtra("ineov", location.ineov);
                                                }
                                                startActivity(i);

                                        }
                                    });

                                }
                                // cloudmapView3 gets cloudmap0 here, while this block sets
                                // cloudmapView1's handler, whose list starts at cloudmap2.
                                bm0 = BitmapFactory.decodeFile(firstFrameFile.getAbsolutePath());
                                if (bm0 != null)
                                {
                                    alteredBitmap = Bitmap.createBitmap(bm0.getWidth(), bm0.getHeight(), Bitmap.Config.RGB_565);
                                    canvas = new Canvas(alteredBitmap);
                                    canvas.drawBitmap(bm0, 0, 0, null);


                                    if (location != null)
                                    {
                                        canvas.drawLine(finX + 12, finY + 12, finX - 12, finY - 12, paint);
                                        canvas.drawLine(finX + 12, finY - 12, finX - 12, finY + 12, paint);

                                    }
                                    cloudmapView3.setImageBitmap(alteredBitmap);

                                    cloudmapView1.setOnClickListener(new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {

                                                Intent i = new Intent(getActivity(), ImageViewerActivity.class);
                                                i.putExtra("uri", "file://" + thirdFrameFile.getAbsolutePath());
                                                i.putExtra("uri2", "file://" + secondFrameFile.getAbsolutePath());
                                                i.putExtra("uri3", "file://" + firstFrameFile.getAbsolutePath());
                                                i.putExtra("uri4", "file://" + mapFile.getAbsolutePath());
                                                if (location != null)
                                                {
                                                i.putExtra("lat", location.lat);
                                                i.putExtra("lon", location.lon);
                                                i.putExtra("ineov", location.ineov);
                                                }
                                                startActivity(i);

                                        }
                                    });

                                }
                            }
                        }

                    }
                }
            }
        }

    }




    @Override
    public void onWeatherMapGetterComplete()
    {
        // Draws all frames, then starts the loop. isPlaying must be true before runnable.run() so
        // that changeCloudMap, after showing the next child at once, posts the following step 800
        // ms later.
        drawMap(true);
        isPlaying = true;
        runnable.run();
        playButton.setImageResource(R.drawable.ic_action_pause);
        playProgress.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWeatherMapGetterError()
    {
        // isPlaying stays false, so the button returns to play and nothing animates.
        Toast.makeText(activity, R.string.radar_download_fault, Toast.LENGTH_SHORT).show();
        playButton.setImageResource(R.drawable.ic_action_play);

        playProgress.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWeatherGetterError()
    {
        // With a known location, shows whatever weather JSON is already stored.
        if(location!=null)
        {
            fillInTextViews();
        }
        swipeLayout.setRefreshing(false);
        // Cleared even on failure, so the 4-second fallback does not fetch again.
        weatherNotUpdated = false;
    }

    @Override
    public void onWeatherGetterComplete()
    {
        // Stamps the time the callback ran, not a time taken from the weather data.
        lastUpdatedText.setText("frissítve: " + new SimpleDateFormat("yyyy.MM.dd. HH:mm", new Locale("hu")).format(Calendar.getInstance().getTime()));
        fillInTextViews();

        swipeLayout.setRefreshing(false);

        weatherNotUpdated = false;
    }

    @Override
    public void onRefresh()
    {
        // Refreshes both map and weather. The swipe spinner stops at the first of callback or the
        // weather getter callbacks to run.
        activity.requestWeatherMapUpdate(this);
        weatherProgress.setVisibility(View.VISIBLE);
        new WeatherGetterAsyncTask(getActivity(), this, activity.getClosestCity()).execute();

    }

}
