/*
 * Fetches the forecast JSON off the main thread through APIClient and caches it in the
 * "hu.welroro" preferences under "nol". Which constructor was used picks one of two modes. The
 * widget mode redraws a single widget through ThreeDayWidgetProvider.updateView, and the listener
 * mode calls onNolGetterComplete. doInBackground returns -1 on failure, 0 for widget mode and 1
 * for listener mode. onPostExecute acts on 0 and 1 only.
 */
package hu.welroro.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import hu.welroro.utils.APIClient;

import org.json.JSONObject;

public class NolGetterAsyncTask extends AsyncTask<String, Void, Integer> {
    private ThreeDayWidgetProvider provider;
    private RemoteViews views;
    private AppWidgetManager manager;
    private int id;
    private Context context;
    private String json;
    private NolGetterCompleteListener listener;

    /**
     * Widget mode: listener stays null, so doInBackground returns 0 and onPostExecute redraws this
     * id.
     */
    public NolGetterAsyncTask(Context context, RemoteViews views, AppWidgetManager manager, int id, ThreeDayWidgetProvider provider) {
        this.provider = provider;
        this.context = context;
        this.views = views;
        this.manager = manager;
        this.id = id;
    }

    /**
     * Listener mode: provider, views and manager stay null, and the 0 branch is never reached
     * because a set listener yields 1.
     */
    public NolGetterAsyncTask(Context context, NolGetterCompleteListener listener) {
        this.context = context;
        this.listener=listener;
    }

    public interface NolGetterCompleteListener {
        void onNolGetterComplete();
    }

    @Override
    protected Integer doInBackground(String... params) {
        APIClient apiClient;
        try {
            apiClient = new APIClient();
            JSONObject object = apiClient.envelopeParse(apiClient.fetchnol(context));
            if (object == null) return -1;
            json=object.toString();
            // Committed on the background thread before onPostExecute, so later reads of "nol" in
            // onUpdate or updateView see the fresh JSON.
            context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE).edit().putString("nol", json).commit();
            if(listener==null) return 0;
            else return 1;
        } catch (Exception e) {
            // Any exception, as well as a null parse result, yields -1, and then onPostExecute
            // neither redraws nor notifies.
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        switch (result){
            case 0:
                // Passes connected=true so updateView does not start another fetch for data it
                // judges stale.
                provider.updateView(json, views, context, manager, id, true);
                manager.updateAppWidget(id, views);
                break;
            case 1:
                listener.onNolGetterComplete();
        }

    }


}
