/*
 * Configuration screen for one home-screen widget instance. It reads the widget id from the
 * launching intent and fills an autocomplete field with the city list loaded from a raw resource.
 * The currently chosen city is tracked in a field. On OK it stores the city's county and name
 * under preference keys that end in the widget id. It then pushes a fresh layout, broadcasts
 * COUNTY_SELECTED so ThreeDayWidgetProvider redraws, and returns RESULT_OK with the id. Without a
 * chosen city, OK only shows a toast and the screen stays open.
 */
package hu.welroro.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import hu.welroro.R;
import hu.welroro.utils.City;
import hu.welroro.utils.FileEnum;
import hu.welroro.utils.MyFileReader;

import java.util.ArrayList;

public class CountyChooserDialog extends AppCompatActivity {
    /**
     * Widget id that suffixes the preference keys. It stays at the field default 0 when the intent
     * has no extras, and becomes INVALID_APPWIDGET_ID when extras exist without the key.
     */
    private int id;
    private ArrayList<City> cities;
    /**
     * Current selection, set by the adapter observer or by a row tap; null means nothing is chosen
     * and OK is refused.
     */
    private City city;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            id = bundle.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        setContentView(R.layout.widget_init);
        // The list is read back with getCityList right after Readfile with FileEnum.CITY. If that
        // returns null, no adapter is attached and the OK button can only show the toast.
        MyFileReader.Readfile(this, R.raw.cities, FileEnum.CITY);
        cities = MyFileReader.getCityList();
        if (cities != null) {
            final ArrayAdapter<City> adapter = new ArrayAdapter<City>(this,
                    R.layout.autocomplete_row, cities);
            AutoCompleteTextView ac = findViewById(R.id.autoCompleteView);
            ac.setAdapter(adapter);

            // Each time the filtered list changes, the first suggestion is taken as the choice, so
            // a typed prefix selects a city without tapping one. A filter that leaves no rows
            // invalidates the adapter and clears the choice.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    city = adapter.getItem(0);
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                    city = null;
                }
            });

            ac.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // A tapped row replaces the first-suggestion choice, but any later filter
                    // change resets city to row 0 again.
                    city = adapter.getItem(position);
                }
            });
        }
        Button ok = findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (city != null) {
                    // Two separate edits, each committed synchronously. For id 42 this writes
                    // "widget42" with the county and "widget_city42" with the city name.
                    // updateView reads both keys and draws nothing for a widget without the county
                    // key.
                    SharedPreferences sp = getSharedPreferences("hu.welroro", Context.MODE_PRIVATE);
                    sp.edit().putString("widget" + id, city.county).commit();
                    sp.edit().putString("widget_city" + id, city.name).commit();
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CountyChooserDialog.this);
                    // Pushes the empty base layout at once, before any forecast data is drawn.
                    RemoteViews remoteViews = new RemoteViews(getPackageName(),
                            R.layout.widget_3days);
                    appWidgetManager.updateAppWidget(id, remoteViews);
                    Intent intent = new Intent();
                    // ThreeDayWidgetProvider.onReceive matches this action and reads the id back
                    // from the int extra named "EXTRA_APPWIDGET_IDS" before calling onUpdate.
                    intent.setAction("hu.welroro.COUNTY_SELECTED");
                    intent.putExtra("EXTRA_APPWIDGET_IDS", id);
                    sendBroadcast(intent);
                    Intent resultValue;
                    resultValue = new Intent();
                    // A configuration activity must return the widget id with RESULT_OK for the
                    // host to keep the new widget.
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                    setResult(RESULT_OK, resultValue);
                    CountyChooserDialog.this.finish();
                } else {
                    Toast.makeText(CountyChooserDialog.this, R.string.choosecity, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
