/*
 * Reads and writes one widget's settings in the app's default SharedPreferences. Every key except
 * the voice recognition flag gets the suffix "_" plus the widget id, so several widgets share one
 * file without clashing. Location, temperature units, card number and a weather cache with its
 * save time are kept this way, and each setter commits synchronously. clearWidgetEntries removes
 * the suffixed keys for one widget, leaving the shared flag in place.
 */
package com.belvaren.massistant.widget.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belvaren.massistant.widget.d.WeatherInfo;

import java.util.Calendar;
import java.util.Locale;

/**
 * Stores all settings related to an appWidgetId.
 */
public final class WidgetPreferences {

    /**
     * Not passed through keyFor, so this flag is shared by all widgets, and a WidgetPreferences
     * built with any id, including 0, reads the same value.
     */
    private static final String PREF_VOICE_RECOGNITION_ENABLED = "com.belvaren.massistant.widget.preferences.VOICE_RECOGNITION_ENABLED";

    private static final String CARD_NUM = "com.belvaren.massistant.widget.preferences.CARD_NUM";

    private static final String CITY = "com.belvaren.massistant.widget.preferences.CITY";
    private static final String COUNTRY = "com.belvaren.massistant.widget.preferences.COUNTRY";
    private static final String LATITUDE = "com.belvaren.massistant.widget.preferences.LATITUDE";
    private static final String LONGITUDE = "com.belvaren.massistant.widget.preferences.LONGITUDE";
    private static final String PREF_UNITS_DEGREES = "com.belvaren.massistant.widget.preferences.PREF_UNITS_DEGREES";

    private static final String CITY_CACHE = "com.belvaren.massistant.widget.preferences.CITY_CACHE";
    private static final String TEMPERATURE_CACHE = "com.belvaren.massistant.widget.preferences.TEMPERATURE_CACHE";
    private static final String PRECIPITATION_CACHE = "com.belvaren.massistant.widget.preferences.PRECIPITATION_CACHE";
    private static final String WEATHER_CACHE_TIMESTAMP = "com.belvaren.massistant.widget.preferences.WEATHER_CACHE_TIMESTAMP";

    private final int appWidgetId;
    private final SharedPreferences sharedPreferences;

    public WidgetPreferences(Context context, int appWidgetId) {
        this.appWidgetId = appWidgetId;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Example: for widget 12 the city key becomes the CITY constant followed by "_12".
     */
    private String keyFor(String key) {
        return key + "_" + appWidgetId;
    }

    public void setCardNum(int cardNum) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(keyFor(CARD_NUM), cardNum);
        editor.commit();
    }

    public int getCardNum() {
        // 0 when nothing is stored for this widget.
        return sharedPreferences.getInt(keyFor(CARD_NUM), 0);
    }

    public void saveLocation(Address address) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString(keyFor(COUNTRY), address.getCountryName());
        editor.putString(keyFor(CITY), address.getLocality());
        // Coordinates are narrowed from double to float, so getLocation returns them with float
        // precision.
        editor.putFloat(keyFor(LATITUDE), (float) address.getLatitude());
        editor.putFloat(keyFor(LONGITUDE), (float) address.getLongitude());
        editor.commit();
    }

    /**
     * @return the stored address, or null if any of its fields is missing.
     */
    public Address getLocation() {

        String country = sharedPreferences.getString(keyFor(COUNTRY), null);
        String city = sharedPreferences.getString(keyFor(CITY), null);
        // 666 is the default when the key is absent; real latitudes and longitudes lie within ±90
        // and ±180, so it can only mean the coordinate was never saved.
        float latitude = sharedPreferences.getFloat(keyFor(LATITUDE), 666);
        float longitude = sharedPreferences.getFloat(keyFor(LONGITUDE), 666);
        if (country == null || city == null || latitude == 666 || longitude == 666)
            return null;
        Address address = new Address(Locale.getDefault());
        address.setCountryName(country);
        address.setLocality(city);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    public boolean isVoiceRecognitionEnabled() {
        return sharedPreferences.getBoolean(PREF_VOICE_RECOGNITION_ENABLED, false);
    }

    public void setVoiceRecognitionEnabled(boolean enabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_VOICE_RECOGNITION_ENABLED, enabled);
        editor.commit();
    }

    public String getTemperatureUnits() {
        // Falls back to "C" when unset, including after setTemperatureUnits(null) has removed the
        // key.
        return sharedPreferences.getString(keyFor(PREF_UNITS_DEGREES), "C");
    }

    public void setTemperatureUnits(String temperatureUnits) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (temperatureUnits == null)
            editor.remove(keyFor(PREF_UNITS_DEGREES));
        else
            editor.putString(keyFor(PREF_UNITS_DEGREES), temperatureUnits);
        editor.commit();
    }

    public WeatherInfo getWeatherCache() {
        String temperature = sharedPreferences.getString(keyFor(TEMPERATURE_CACHE), null);
        String precipitation = sharedPreferences.getString(keyFor(PRECIPITATION_CACHE), null);
        String city = sharedPreferences.getString(keyFor(CITY_CACHE), null);
        // All three cached strings must be non-empty; a partial cache counts as no cache and
        // yields null.
        if (TextUtils.isEmpty(temperature) || TextUtils.isEmpty(precipitation) || TextUtils.isEmpty(city))
            return null;
        else {
            WeatherInfo info = new WeatherInfo();
            info.setForecast(temperature);
            info.setSummary(precipitation);
            info.setCity(city);
            return info;
        }
    }

    public long getWeatherCacheTimestamp() {
        // Milliseconds since the epoch from the last saveWeatherCache call, or -1 if none has run
        // for this widget.
        return sharedPreferences.getLong(keyFor(WEATHER_CACHE_TIMESTAMP), -1);
    }

    public String getCityCache() {
        return sharedPreferences.getString(keyFor(CITY_CACHE),null);
    }

    public void saveWeatherCache(WeatherInfo weatherInfo) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString(keyFor(CITY_CACHE), weatherInfo.getCity());
        editor.putString(keyFor(TEMPERATURE_CACHE), String.valueOf(weatherInfo.getForecast()));
        editor.putString(keyFor(PRECIPITATION_CACHE), String.valueOf(weatherInfo.getSummary()));
        // Stamped with the time of saving, not with any time carried by weatherInfo.
        editor.putLong(keyFor(WEATHER_CACHE_TIMESTAMP), Calendar.getInstance().getTimeInMillis());
        editor.commit();
    }

    /**
     * Clears all preferences specific to a concrete appWidgetId.
     */
    public void clearWidgetEntries() {
        // Example: for widget 7 every key ending in "_7" with at least one character before the
        // suffix is removed, while "..._17" does not match; the voice recognition flag has no
        // suffix and is kept.
        String APPWIDGET_ID_PART = "_" + appWidgetId;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removals are collected in one editor and applied by a single commit after the loop.
        for (String entry : sharedPreferences.getAll().keySet())
            if (entry.indexOf(APPWIDGET_ID_PART) > 0 && entry.endsWith(APPWIDGET_ID_PART))
                editor.remove(entry);
        editor.commit();
    }
}
