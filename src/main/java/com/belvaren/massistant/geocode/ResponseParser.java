package com.belvaren.massistant.geocode;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the geocoder's JSON array body into GeoLocation objects, taking names in the requested
 * language where present and otherwise in English.
 */
final class ResponseParser {

    private static final String fallbackLanguage = Locale.ENGLISH.getLanguage();

    /**
     * Each entry needs id, country, the names/countries/admins objects and a location array. The
     * first JSONException stops the loop and returns the entries parsed so far, so a malformed
     * body yields an empty list, never null.
     */
    static List<GeoLocation> parseLocations(byte[] in, String requestedLanguage) {

        // Decodes the bytes with the platform default charset.
        String input = new String(in);
        List<GeoLocation> locations = new LinkedList<GeoLocation>();

        try {
            JSONArray resultsArray = new JSONArray(input);

            for (int i = 0, count = resultsArray.length(); i < count; ++i) {
                GeoLocation location = new GeoLocation();
                JSONObject entry = resultsArray.getJSONObject(i);
                // required field; throws if missing
                entry.getString("id");
                location.setCountryCode(entry.getString("country"));
                location.setLocality(
                        ResponseParser.localizedName(entry.getJSONObject("names")
                                , requestedLanguage));
                location.setCountryName(
                        ResponseParser.localizedName(entry.getJSONObject("countries")
                                , requestedLanguage));
                location.setAdminArea(
                        ResponseParser.localizedName(entry.getJSONObject("admins")
                                , requestedLanguage));
                JSONArray locationArray = entry.getJSONArray("location");
                // The location array holds the latitude at index 0 and the longitude at index 1.
                location.setLatitude(locationArray.getDouble(0));
                location.setLongitude(locationArray.getDouble(1));
                locations.add(location);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return locations;
    }

    /**
     * {"en":"Vienna","de":"Wien"} gives Wien for de and Vienna for fr. An empty object, or one
     * lacking both the requested key and English, gives "" because the thrown JSONException is
     * swallowed.
     */
    private static String localizedName(JSONObject namesList, String reqLang) {
        String result = "";
        if (namesList.length() == 0) {
            return result;
        }
        try {
            if (namesList.has(reqLang)) {
                result = namesList.getString(reqLang);
            } else {
                result = namesList.getString(fallbackLanguage);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }
}
