package com.belvaren.massistant.geocode;

import java.util.Locale;

/**
 * Base for geocoding queries. Subclasses render their parameters as a query string starting with
 * '?', and each query carries a language code, defaulting to the device locale.
 */
public abstract class GeoQuery {

	private String language;

	{
		this.language = Locale.getDefault().getLanguage();
	}

	abstract String toQueryString();

	public final void setLanguage(String languageCode) {
		language = languageCode;
	}

	public final String getLanguage() {
		return language;
	}
}
