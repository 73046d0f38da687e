package hu.welroro.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the forecast service's feeds. Each answer is an envelope whose "data" object holds the
 * feed's meta and payload; the getters store it whole.
 */
public class APIClient {
    private static final String BASE_URL = "http://forecast.example/api/";

    /** County forecast texts. */
    public String fetchmegye(Context context) throws IOException {
        return fetch("megye");
    }

    /** The 14-day forecast. */
    public String fetch14nap(Context context) throws IOException {
        return fetch("14nap");
    }

    /** Biometeorology text. */
    public String fetchbio(Context context) throws IOException {
        return fetch("bio");
    }

    /** Regional UV values. */
    public String fetchuv(Context context) throws IOException {
        return fetch("uv");
    }

    /** Water levels and temperatures. */
    public String fetchvp(Context context) throws IOException {
        return fetch("vp");
    }

    /** Three days per county. */
    public String fetchnol(Context context) throws IOException {
        return fetch("nol");
    }

    /**
     * Returns the envelope, or null when the text is missing, is not JSON or has no "data" object.
     */
    public JSONObject envelopeParse(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject envelope = new JSONObject(text);
            return envelope.optJSONObject("data") != null ? envelope : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private String fetch(String feed) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + feed).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }
}
