/*
 * Downloads the nationwide detailed forecast page in the background, reduces it to simple HTML and
 * caches it in the "hu.welroro" shared preferences under detailedweather. doInBackground returns 0
 * after storing, or -1 on any exception, in which case the previously cached text stays.
 * onPostExecute then calls the listener's complete or error method on the main thread.
 */
package hu.welroro.detailed;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class DetailedGetterAsyncTask extends AsyncTask<String, Integer, Integer>
{
    DetailedGetterCompleteListener listener;
    Context context;
    Document doc;
    private static final String URL = "http://forecast.example/1orszagos.htm";
    private String cleaned;

    public DetailedGetterAsyncTask(Context applicationContext, DetailedGetterCompleteListener listener)
    {
        this.context  = applicationContext;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... urls)
    {
        try
        {
            // The page is decoded as ISO-8859-1, and URL also serves as the base for resolving
            // relative links.
            doc = Jsoup.parse(new URL(URL).openStream(),
                    "ISO-8859-1", URL);
            Elements el = doc.select("table");
            // Each table is replaced by a link to a chart image placed just before it, because the
            // tables are then removed from the text.
            el.before("<a href=\"http://forecast.example/homer_de_elemei/image004.png\">Grafikon megtekintése</a>");
            el.remove();
            // Keeps only basic text tags such as p, b, i, span and a, dropping other tags and most
            // attributes.
            cleaned = Jsoup.clean(doc.toString(), Whitelist.basic());

            // Drops paragraphs holding only whitespace, non-breaking spaces and empty formatting
            // tags; the bracketed parts are character classes, so they match single characters,
            // not the literal "&nbsp;" sequence.
            cleaned = cleaned.replaceAll("<p>[ \t(&nbsp;)]*(<b>)?[ \t(&nbsp;)]*(<i>)?[ \t(&nbsp;)]*(<span>)?[ \t(&nbsp;)]*(</span>)?" +
                    "[ \t(&nbsp;)]*(</i>)?[ \t(&nbsp;)]*(</b>)?[ \t(&nbsp;)]*</p>", "");
            // Collapses runs of non-breaking spaces into one, e.g. "&nbsp;&nbsp;&nbsp;" becomes
            // "&nbsp;".
            cleaned = cleaned.replaceAll("(&nbsp;)+","&nbsp;");
            // commit writes synchronously, so the text is stored before onPostExecute reports
            // success.
            context.getSharedPreferences("hu.welroro", Context.MODE_PRIVATE)
                .edit().putString("detailedweather", cleaned).commit();
        }
        catch(Exception e)
        {
            return -1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        if (result != 0)
            listener.onDetailedGetterError();
        else
            listener.onDetailedGetterComplete();
    }

    public interface DetailedGetterCompleteListener
    {
        public void onDetailedGetterComplete();
        public void onDetailedGetterError();
    }
}
