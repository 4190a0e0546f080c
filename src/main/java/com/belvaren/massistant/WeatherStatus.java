package com.belvaren.massistant;

/**
 * Weather provider statuses
 */
public enum WeatherStatus {
	/**
	 * All is well and weather information is available
	 */
	OK,

	/**
	 * General error during data retrieval
	 */
	GENERAL_ERROR,

	/**
	 * Information can't be retrieved because source is unavailable
	 */
	SOURCE_UNAVAILABLE_ERROR,

	/**
	 * Information can't be retrieved because current location is not set
	 */
	LOCATION_NOT_SET_ERROR
}
