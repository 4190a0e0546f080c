package com.belvaren.massistant;

import android.text.TextUtils;

/**
 * Weather forecast data
 */
public final class WeatherData {

	private String city;
	private int temperature;
	private int precipitation;
	private WeatherStatus status;
	/**
	 * -1 marks an unset timestamp until setTimestamp is called.
	 */
	private long timestamp = -1L;
	private boolean celsius = true;

	/**
	 * Constructs instance with {@code OK} status which is suitable for usages
	 * in normal cases when weather information is available.
	 *
	 * @param city          mandatory city name
	 * @param temperature   current temperature in Celsius
	 * @param precipitation current precipitation
	 * @param celsius       whether the temperature is returned in Celsius (otherwise in Fahrenheit)
	 */
	public WeatherData(String city, int temperature, int precipitation, boolean celsius) {
		// TextUtils.isEmpty rejects both null and "", so a card built here always has a city.
		if (TextUtils.isEmpty(city)) {
			throw new IllegalArgumentException(
					"city can't be null or empty");
		}
		this.status = WeatherStatus.OK;
		this.city = city;
		this.temperature = temperature;
		this.precipitation = precipitation;
		this.celsius = celsius;
	}

	/**
	 * Constructs instance with one of weather error statuses.
	 * Note, that {@code WeatherStatus.OK} also acceptable.
	 *
	 * @param error one of weather provider statuses
	 */
	public WeatherData(WeatherStatus error) {
		if (error == null) {
			throw new IllegalArgumentException("error can't be null");
		}
		// celsius keeps its default of true, so getTemperature returns the stored value
		// unconverted. The timestamp stays -1.
		this.status = error;
		this.city = "Unknown";
		this.temperature = -666;
		this.precipitation = 1;
	}

	/**
	 * Returns mandatory city name
	 *
	 * @return current city name
	 */
	public final String getCity() {
		return city;
	}

	/**
	 * Returns current temperature
	 *
	 * @return current temperature in Celsius, or in Fahrenheit if not constructed for Celsius
	 */
	public final int getTemperature() {
		// Converts on every read from the stored Celsius value, for example 20 becomes 20 * 1.8 +
		// 32 = 68, and -5 becomes 23. Math.round rounds halves up.
		return celsius ? temperature : Math.round(((float) temperature) * 1.8f + 32);
	}

	/**
	 * Returns current precipitation
	 *
	 * @return current precipitation
	 */
	public final int getPrecipitation() {
		return precipitation;
	}

	/**
	 * Returns status of weather provider
	 *
	 * @return current weather provider status
	 */
	public final WeatherStatus getStatus() {
		return status;
	}

	/**
	 * Sets time stamp of last update
	 *
	 * @param timestamp time stamp
	 */
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Returns time stamp of last update, or -1 if not set
	 *
	 * @return time stamp
	 */
	public final long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public final String toString() {
		// Prints the stored Celsius value whatever the celsius flag says.
		return String
				.format("WidgetWeatherData: temperature=%d, precipitaion=%d, city=%s",
						temperature, precipitation, city);
	}
}
