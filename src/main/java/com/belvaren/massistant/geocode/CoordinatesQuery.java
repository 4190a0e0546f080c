package com.belvaren.massistant.geocode;

/**
 * Renders a latitude/longitude pair as the query string that is appended to the geocoding search
 * address.
 */
final class CoordinatesQuery extends GeoQuery {

	private double latitude, longitude;

	CoordinatesQuery(double lati, double longi) {
		longitude = longi;
		latitude = lati;
	}

	final String toQueryString() {

		// A null locale keeps the decimal point as '.', so 52.5 and 13.4 give
		// ?lat=52.500000&lng=13.400000.
		return String.format(null, "?lat=%f" + "&lng=%f", new Object[]{latitude, longitude});
	}
}
