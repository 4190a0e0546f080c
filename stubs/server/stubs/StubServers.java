/*
 * Stand-in servers for the services that the app calls and that can't be had here (test code, not
 * shipped in the app): the geocoder (https://geo.geocoder.example/rest/search), the weather server
 * (http://weather.example/weathercc) and the crash-report server (the form URI on
 * WidgetApplication). They listen on 127.0.0.1:443 and 127.0.0.1:80; the hosts file and trust
 * store that the build makes point the code's host names here. Cities come from cities.csv beside
 * this file. Run by hand: see README.md.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    /** Farther than this from every city, the weather server has no weather. */
    private static final double WEATHER_RANGE_KM = 100;

    private static final List<String[]> cities = new ArrayList<>();
    private static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    private static boolean started;

    private StubServers() {
    }

    /** Starts the servers once per class loader (the tests share one Robolectric sandbox). */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs/server/stubs/cities.csv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                cities.add(line.split(";", -1));
            }
        }

        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/weathercc", StubServers::weather);
        http.createContext("/api/acra", StubServers::report);
        http.start();

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) {
            keyStore.load(in, "stubpass".toCharArray());
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "stubpass".toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/rest/search", StubServers::search);
        https.start();
        started = true;
    }

    /** The crash reports received so far, each as its form fields. */
    public static List<Map<String, String>> reports() {
        return reports;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers on 127.0.0.1:80 and 127.0.0.1:443");
    }

    /** GET ?q=NAME: cities whose name starts with it; GET ?lat=..&lng=..: all, nearest first. */
    private static void search(HttpExchange exchange) throws IOException {
        final Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
        final List<String[]> found = new ArrayList<>();
        if (query.containsKey("q")) {
            final String name = query.get("q").toLowerCase();
            for (String[] city : cities) {
                if (city[4].toLowerCase().startsWith(name) || city[6].toLowerCase().startsWith(name)) {
                    found.add(city);
                }
            }
        } else {
            final double lat = Double.parseDouble(query.get("lat"));
            final double lng = Double.parseDouble(query.get("lng"));
            found.addAll(cities);
            found.sort(Comparator.comparingDouble(city -> distanceKm(city, lat, lng)));
        }
        final StringBuilder json = new StringBuilder("[");
        for (String[] city : found) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"id\":").append(quote(city[0]))
                    .append(",\"country\":").append(quote(city[1]))
                    .append(",\"names\":{\"en\":").append(quote(city[4])).append(',').append(quote(city[5]))
                    .append(':').append(quote(city[6])).append('}')
                    .append(",\"countries\":{\"en\":").append(quote(city[2])).append('}')
                    .append(",\"admins\":").append(city[3].isEmpty() ? "{}" : "{\"en\":" + quote(city[3]) + "}")
                    .append(",\"location\":[").append(city[7]).append(',').append(city[8]).append("]}");
        }
        answer(exchange, 200, json.append(']').toString());
    }

    /** POST {"latitude": "..", "longitude": ".."}: the weather of the nearest city. */
    private static void weather(HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Matcher lat = Pattern.compile("\"latitude\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        final Matcher lng = Pattern.compile("\"longitude\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        String[] nearest = null;
        if (lat.find() && lng.find()) {
            final double latitude = Double.parseDouble(lat.group(1));
            final double longitude = Double.parseDouble(lng.group(1));
            double nearestKm = 0;
            for (String[] city : cities) {
                final double km = distanceKm(city, latitude, longitude);
                if (km <= WEATHER_RANGE_KM && (nearest == null || km < nearestKm)) {
                    nearest = city;
                    nearestKm = km;
                }
            }
        }
        answer(exchange, 200, nearest == null
                ? "{\"error\":\"no weather for this place\"}"
                : "{\"data\":{\"tf\":" + quote(nearest[9]) + ",\"s\":" + quote(nearest[10]) + "}}");
    }

    /** POST of a form: the report is kept and written out to target/stub-reports. */
    private static void report(HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Map<String, String> report = decodeForm(body);
        reports.add(report);
        final Path dir = Files.createDirectories(Paths.get("target/stub-reports"));
        Files.writeString(dir.resolve("report-" + System.nanoTime() + ".txt"), report.toString());
        answer(exchange, 200, "OK");
    }

    private static Map<String, String> decodeForm(String form) {
        final Map<String, String> fields = new LinkedHashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static double distanceKm(String[] city, double lat, double lng) {
        final double lat1 = Math.toRadians(Double.parseDouble(city[7]));
        final double lat2 = Math.toRadians(lat);
        final double dLng = Math.toRadians(lng - Double.parseDouble(city[8]));
        final double cos = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return 6371 * Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    /** A JSON string, with every character past ASCII escaped. */
    private static String quote(String text) {
        final StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
