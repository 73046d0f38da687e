/*
 * Stand-in for the current-weather service (https://api.openweathermap.org/data/2.5/weather):
 * answers q=<city>,HU with that city's conditions from weather.json, where cities are matched
 * without accents, as the app sends them. The time of the observation is now.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.Map;

class WeatherService implements HttpHandler {
    private final File data;

    WeatherService(File data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String city = null;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("q=")) {
                // Only the city part of q is used; the country code, appid, units and lang are
                // ignored, whereas the real service rejects a request without a valid appid with
                // 401.
                city = plain(URLDecoder.decode(parameter.substring(2), "UTF-8").split(",")[0]);
            }
        }
        JsonObject cities = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : cities.entrySet()) {
            if (plain(entry.getKey()).equalsIgnoreCase(city)) {
                JsonObject answer = entry.getValue().getAsJsonObject().deepCopy();
                answer.addProperty("name", entry.getKey());
                answer.addProperty("dt", System.currentTimeMillis() / 1000);
                StubServers.send(exchange, 200, answer.toString());
                return;
            }
        }
        StubServers.send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
    }

    private static String plain(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
