/*
 * Stand-in for the forecast service (http://forecast.example/): the country-wide page
 * /1orszagos.htm as the bytes of its data file, and the feeds /api/<feed> in their envelope,
 * each payload read from <feed>.json of the data folder. A key "+N" or "-N" in a payload is a day
 * counted from the day of the request and is answered as that date.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ForecastService implements HttpHandler {
    private static final List<String> FEEDS = Arrays.asList("megye", "14nap", "bio", "uv", "vp", "nol");
    private static final Pattern DAY = Pattern.compile("\"([+-]\\d+)\"(\\s*:)");

    private final File dataDir;

    ForecastService(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String feed = path.startsWith("/api/") ? path.substring(5) : "";
        boolean page = path.equals("/1orszagos.htm");
        File file = new File(dataDir, page ? "1orszagos.htm" : feed + ".json");
        if (!(page || FEEDS.contains(feed)) || !file.isFile()) {
            StubServers.send(exchange, 404, "{\"error\":\"not found\"}");
        } else if (page) {
            StubServers.send(exchange, 200, "text/html; charset=iso-8859-1", Files.readAllBytes(file.toPath()));
        } else {
            LocalDate today = LocalDate.now();
            String payload = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Matcher day = DAY.matcher(payload);
            StringBuffer dated = new StringBuffer();
            while (day.find()) {
                day.appendReplacement(dated, "\"" + today.plusDays(Long.parseLong(day.group(1))) + "\"$2");
            }
            day.appendTail(dated);
            StubServers.send(exchange, 200, "{\"data\":{\"data\":{\"meta\":{\"day\":\"" + today + "\",\"day_first\":\""
                    + today + "\"},\"data\":" + dated + "}}}");
        }
    }
}
