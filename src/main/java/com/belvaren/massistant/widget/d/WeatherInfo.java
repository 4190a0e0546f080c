/*
 * Holds one weather result: the forecast and summary texts read from the server, and the city. The
 * provider sets the city after a fetch and stores it with the other fields in the cache.
 */
package com.belvaren.massistant.widget.d;

public final class WeatherInfo {

    private String forecast, summary;
    private String city;

    public WeatherInfo() {}

    public WeatherInfo(final String forecast, final String summary) {
        this.forecast = forecast;
        this.summary = summary;
    }

    public final String getForecast() {
        return forecast;
    }

    public final void setForecast(final String forecast) {
        this.forecast = forecast;
    }

    public final String getSummary() {
        return summary;
    }

    public final void setSummary(final String summary) {
        this.summary = summary;
    }

    public final void setCity(final String city) {
        this.city = city;
    }

    public final String getCity() {
        return this.city;
    }
}
