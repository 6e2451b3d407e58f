/*
 * Stand-in for the weather server, which is not to be had here. It serves, at
 * http://127.0.0.1:8765/weather (the app's weather_server_url setting), the current weather and
 * daily forecast as the JSON the app parses, built on each request from the data file that the
 * tester names:
 *
 *   java stubs/weatherserver/WeatherServer.java stubs/weatherserver/sample-weather.txt [port]
 *
 * The data file holds key=value lines: city, description, icon (the app's icon code 1-19), temp
 * (current °C), then one "day=yyyy-mm-dd,max,min,icon" line for each day, today first.
 */
package weatherserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

    public static final int DEFAULT_PORT = 8765;

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(Path.of(args[0]), port);
        System.out.println("Weather server stand-in serving " + args[0] + " at http://127.0.0.1:" + port + "/weather");
    }

    public static HttpServer start(Path dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weather", exchange -> {
            byte[] body;
            int status = 200;
            try {
                body = toJson(dataFile).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException | IOException e) {
                status = 500;
                body = ("bad data file: " + e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String toJson(Path dataFile) throws IOException {
        Map<String, String> values = new HashMap<>();
        List<String> days = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.equals("day")) {
                String[] f = value.split(",");
                // Noon UTC keeps the weekday right for the phone's time zone.
                long dt = LocalDate.parse(f[0].trim()).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
                days.add(String.format("{\"dt\":%d,\"max\":%s,\"min\":%s,\"icon\":%d}", dt,
                        Double.parseDouble(f[1]), Double.parseDouble(f[2]), Integer.parseInt(f[3].trim())));
            } else {
                values.put(key, value);
            }
        }
        return String.format("{\"current\":{\"city\":%s,\"description\":%s,\"icon\":%d,\"temp\":%s},\"daily\":[%s]}",
                quote(values.get("city")), quote(values.get("description")),
                Integer.parseInt(values.get("icon")), Double.parseDouble(values.get("temp")), String.join(",", days));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
