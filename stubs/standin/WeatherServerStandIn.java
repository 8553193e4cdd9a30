package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the open-meteo style forecast server that WeatherFetcher asks (a server these
 * machines can't reach), test side only. It listens on 127.0.0.1 on a free port and answers
 * GET ?latitude=..&longitude=..&hourly=temperature_2m,weather_code,wind_speed_10m with a JSON
 * forecast of 7 days of hours from the start of the current UTC day (times in GMT, as the real
 * server gives them without a timezone parameter). The values are worked out from the request:
 * the temperature from the latitude and the hour of day, the wind from the longitude and the
 * hour, the weather code from both coordinates and the day. A request without coordinates gets 400.
 */
public final class WeatherServerStandIn implements AutoCloseable {
    private static final int[] CODES = {0, 1, 2, 3, 45, 51, 61, 63, 71, 80, 95};
    private final HttpServer server;
    /** The query strings of the requests received, in order. */
    public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    public WeatherServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(query == null ? "" : query);
            Map<String, String> params = parse(exchange.getRequestURI());
            byte[] body;
            int status = 200;
            try {
                body = forecast(Double.parseDouble(params.get("latitude")), Double.parseDouble(params.get("longitude")))
                        .getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 400;
                body = "{\"error\":true,\"reason\":\"latitude and longitude required\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The base URL to put where the code names its forecast server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/forecast";
    }

    private static Map<String, String> parse(URI uri) {
        Map<String, String> params = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    /** The temperature in °C that the stand-in gives at a latitude and UTC hour of day. */
    public static double temperature(double latitude, int hour) {
        return Math.round((30 - Math.abs(latitude) * 0.4 + 6 * Math.sin((hour - 9) * Math.PI / 12)) * 10) / 10.0;
    }

    /** The WMO weather code that the stand-in gives at a position on a day of the forecast. */
    public static int weatherCode(double latitude, double longitude, int day) {
        return CODES[((int) Math.abs(Math.floor(latitude + longitude)) + day) % CODES.length];
    }

    private static String forecast(double latitude, double longitude) {
        ZonedDateTime start = Instant.now().atZone(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
        StringBuilder time = new StringBuilder(), temp = new StringBuilder(), code = new StringBuilder(), wind = new StringBuilder();
        for (int h = 0; h < 7 * 24; h++) {
            String sep = h == 0 ? "" : ",";
            ZonedDateTime t = start.plusHours(h);
            time.append(sep).append('"').append(t.format(format)).append('"');
            temp.append(sep).append(temperature(latitude, t.getHour()));
            code.append(sep).append(weatherCode(latitude, longitude, h / 24));
            wind.append(sep).append(String.format(Locale.ROOT, "%.1f", Math.abs(longitude) % 20 + t.getHour() / 2.0));
        }
        return String.format(Locale.ROOT, "{\"latitude\":%.4f,\"longitude\":%.4f,\"generationtime_ms\":0.1,"
                + "\"utc_offset_seconds\":0,\"timezone\":\"GMT\",\"timezone_abbreviation\":\"GMT\",\"elevation\":10.0,"
                + "\"hourly_units\":{\"time\":\"iso8601\",\"temperature_2m\":\"°C\",\"weather_code\":\"wmo code\",\"wind_speed_10m\":\"km/h\"},"
                + "\"hourly\":{\"time\":[%s],\"temperature_2m\":[%s],\"weather_code\":[%s],\"wind_speed_10m\":[%s]}}",
                latitude, longitude, time, temp, code, wind);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
