/*
 * Supplies the weather for a widget's saved location, using a cache kept in the widget preferences
 * and fetching from a weather server when that cache is not fresh. getWeather asks
 * getCachedWeather first, which accepts the cache only if it is at most an hour old and for the
 * same city. Otherwise getWeather POSTs the coordinates as JSON and parses the reply. A successful
 * fetch is stamped with the city and saved; a failed one falls back to any cached weather, even a
 * stale one.
 */
package com.belvaren.massistant.widget.d;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.os.Build;

import com.belvaren.massistant.widget.preferences.WidgetPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherProvider {

    private final String userAgent;
    private WidgetPreferences preferences;

    public WeatherProvider(WidgetPreferences preferences, final Context context) {
        this.preferences = preferences;
        userAgent = buildUserAgent(context);
    }

    public final WeatherInfo getWeather() {

        WeatherInfo weatherInfo = null;
        Address location = preferences.getLocation();
        // With no saved location nothing is fetched and null is returned.
        if (location != null) {
            weatherInfo = getCachedWeather();
            if (weatherInfo == null) {
                try {
                    weatherInfo = fetchWeather(location.getLatitude(), location.getLongitude());
                } catch (Exception ex) {
                    // fall back to the cached weather below
                } finally {
                    // The catch swallows every fetch exception, so this block sets the result
                    // either way. Fresh data is saved. Otherwise the last cached weather is
                    // returned, which may be over an hour old, for another city, or null.
                    if (weatherInfo != null) {  // Fetched not null
                        weatherInfo.setCity(location.getLocality());
                        preferences.saveWeatherCache(weatherInfo);
                    } else {    // Fetch failed? return old cache then...
                        weatherInfo = preferences.getWeatherCache(); //last known weather, may be null
                    }
                }
            }
        }
        return weatherInfo;
    }

    public final WeatherInfo getCachedWeather() {
        WeatherInfo weatherInfoCache = null;
        if (preferences.getLocation() != null) {
            // A cached entry must exist before its age and city are checked.
            boolean isCacheValid = preferences.getWeatherCache() != null;
            if (isCacheValid) {
                long timestamp = preferences.getWeatherCacheTimestamp();    // default = -1 (never downloaded yet)
                long now = Calendar.getInstance().getTimeInMillis();
                // A timestamp in the future, such as after the clock is set back, marks the cache
                // invalid.
                if  (now - timestamp < 0) {
                    isCacheValid = false;
                } else if (now - timestamp > 1000 * 60 * 60) { // cache expired
                    isCacheValid = false;
                } else if (preferences.getLocation() != null) {
                    String cachedCity = preferences.getCityCache();
                    // The cache is tied to a city, so a different saved locality, compared
                    // ignoring case, forces a fetch even within the hour.
                    if (!preferences.getLocation().getLocality().equalsIgnoreCase(cachedCity)) {
                        isCacheValid = false;
                    }
                } else {
                    isCacheValid = false;
                }
            }
            weatherInfoCache = isCacheValid ? preferences.getWeatherCache() : null;
        }
        return weatherInfoCache;
    }

    public final long getCacheExpiry() {
        long res = -1;
        long timestamp = preferences.getWeatherCacheTimestamp();    // default = -1 (never downloaded yet)
        if (timestamp != -1) {
            // Example: a cache saved at 1,000,000 ms expires at 4,600,000 ms; -1 means nothing has
            // been cached yet.
            res = timestamp + 1000 * 60 * 60;
        }
        return res;
    }

    private WeatherInfo fetchWeather(final double latitude, final double longitude) throws IOException {

        WeatherInfo weatherInfo = null;

        final JSONObject request = buildRequest(latitude, longitude);

        if (request == null) {
            return weatherInfo;
        }

        HttpURLConnection connection = null;

        try {
            final URL url = new URL("http://weather.example/weathercc");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("content-type", "application/json");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setDoOutput(true);
            // The body carries both coordinates as strings, such as
            // {"latitude":"51.5","longitude":"-0.12"}.
            connection.getOutputStream().write(request.toString().getBytes());

            // Any status other than 200 leaves the result null without reading the body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final InputStream is = connection.getInputStream();
                final byte[] b = new byte[1024];
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int read;
                while((read = is.read(b)) != -1) {
                    baos.write(b, 0, read);
                }

                weatherInfo = parseResponse(baos.toByteArray());
            }
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection even when writing or reading
                // throws; the exception still passes up to getWeather.
                connection.disconnect();
            }
        }

        return weatherInfo;
    }

    private static JSONObject buildRequest(final double latitude, final double longitude) {

        JSONObject request = new JSONObject();

        try {
            request.put("latitude", String.valueOf(latitude));
            request.put("longitude", String.valueOf(longitude));
        } catch (final JSONException e) {
            request = null;
        }

        return request;
    }

    private static WeatherInfo parseResponse(final byte[] bytes) {

        WeatherInfo weatherInfo = null;

        // The bytes are decoded with the platform's default charset.
        final String rawResponse = new String(bytes);
        try {
            final JSONObject serverResponse = new JSONObject(rawResponse);
            // A reply with an "error" key, or with no "data" object, yields null. So does
            // malformed JSON, or data lacking "tf" or "s", because getString throws.
            if (!serverResponse.has("error")) {
                if (serverResponse.has("data")) {
                    final JSONObject dataJSON = serverResponse.getJSONObject("data");
                    weatherInfo = new WeatherInfo(dataJSON.getString("tf"), dataJSON.getString("s"));
                }
            }
        } catch (JSONException e) {
            // unparsable response, no weather
        }

        return weatherInfo;
    }

    private static String buildUserAgent(final Context context) {
        String packageName = "unknown";
        String version = "unknown";

        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName ;
            version = packageInfo.versionName;
        } catch (final Exception e) {
            // keep the defaults
        }

        // A null locale turns off localized formatting. The result reads package/version (device
        // model/OS release), with both leading parts left as unknown if the package lookup fails.
        return String.format((Locale) null, "%s/%s (%s/%s)", packageName, version,
                Build.MODEL, Build.VERSION.RELEASE);
    }

}
