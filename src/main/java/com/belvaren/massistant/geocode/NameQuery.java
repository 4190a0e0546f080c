package com.belvaren.massistant.geocode;

import java.net.URLEncoder;

/**
 * Builds the ?q= query from a place name; the name is URL-encoded, so "New York" gives
 * ?q=New+York.
 */
final class NameQuery extends GeoQuery {

	private String placeName;

	public NameQuery(String placeName) {
		this.placeName = placeName;
	}

	final String toQueryString() {
		return String.format(null, "?q=%s", new Object[]{URLEncoder.encode(placeName)});
	}

}
