package com.belvaren.massistant.geocode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.belvaren.massistant.widget.R;
import com.belvaren.massistant.widget.util.WidgetProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.acra.ACRA;

/**
 * Holds one geocoded place, and offers static helpers for place lookup and device diagnostics.
 * findAddresses builds a NameQuery, and fetchLocations appends that query's string to the search
 * endpoint. fetchUrl downloads the response body, and ResponseParser turns it into GeoLocation
 * objects, which findAddresses then copies into android.location.Address. The other statics post a
 * URL-encoded form, check through PackageManager for a market app or a sufficient client app
 * version, and render preferences, system and secure settings, static fields and getters as
 * key=value text. The setters are package-private, so only code in this package fills in
 * instances.
 */
public class GeoLocation {

	/**
	 * These stay null, and the coordinates below stay 0.0, until ResponseParser calls the setters.
	 */
	private String locality, countryName, adminArea, countryCode;
	private double latitude, longitude;

	public final String getLocality() {
		return locality;
	}

	final void setLocality(String locality) {
		this.locality = locality;
	}

	public final String getCountryName() {
		return countryName;
	}

	final void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public final String getAdminArea() {
		return adminArea;
	}

	final void setAdminArea(String adminArea) {
		this.adminArea = adminArea;
	}

	public final double getLatitude() {
		return latitude;
	}

	final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public final String getCountryCode() {
		return countryCode;
	}

	final void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public static GeoQuery forCoordinates(double lati,
										  double longi) {
		return new CoordinatesQuery(lati, longi);
	}

	/**
	 * Never returns null: when the fetch or the parse yields nothing, it returns an empty list.
	 * Each GeoLocation becomes an Address in the default locale that carries the same six values.
	 */
	public static List findAddresses(String searchString) {

		final GeoQuery nameQuery = new NameQuery(searchString);
		// ResponseParser picks locality, country and admin names in this language and falls back
		// to English.
		nameQuery.setLanguage(Locale.getDefault().getLanguage());
		final List locations = GeoLocation.fetchLocations(nameQuery);
		final List addressList = new LinkedList();
		if (locations == null) {
			return addressList;
		}

		for (final Iterator it = locations.iterator(); it.hasNext(); ) {
			final GeoLocation location = (GeoLocation) it.next();
			final Address address = new Address(Locale.getDefault());
			address.setCountryName(location.countryName);
			address.setCountryCode(location.countryCode);
			address.setAdminArea(location.adminArea);
			address.setLocality(location.locality);
			address.setLatitude(location.latitude);
			address.setLongitude(location.longitude);
			addressList.add(address);
		}

		return addressList;
	}

	/**
	 * Returns null when the download throws IOException or fetchUrl returns null; otherwise it
	 * returns the parsed list, which can be empty or cut short if the JSON fails to parse.
	 */
	public static List fetchLocations(GeoQuery query) {

		// The query string begins with '?', so it is appended directly after the path.
		final String url = "https://geo.geocoder.example/rest/search" + query.toQueryString();

		byte[] response = null;

		try {
			response = fetchUrl(url);
		} catch (IOException e) {
		}

		List locations = null;

		if (response != null) {
			locations = ResponseParser.parseLocations(response, query.getLanguage());
		}
		return locations;
	}


	/**
	 * Buffers the whole body in memory in 1024-byte chunks and returns null for any status other
	 * than 200. The finally block disconnects on every path, including early returns and
	 * exceptions.
	 */
	private static byte[] fetchUrl(String url) throws IOException {
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setReadTimeout(20000);
			byte[] bytes = new byte[1024];
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			InputStream inputStream = conn.getInputStream();
			final int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}
			int read;
			while ((read = inputStream.read(bytes)) != -1) {
				byteArrayOutputStream.write(bytes, 0, read);
			}
			byte[] response = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
			return response;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Joins parameters map into '&' separated key=value pairs and posts them to the url
	 *
	 * @param outputParams the params map
	 * @param url          the url to access
	 * @throws UnsupportedEncodingException if UTF-8 encoding is unsupported
	 */
	public static void postForm(Map outputParams, URL url, String user, String pass) throws UnsupportedEncodingException {
		// Pairs are joined in keySet iteration order, with key and value both URL-encoded as
		// UTF-8; a null value is sent as empty, so {a=1, b=null} gives a=1&b=, and an empty map
		// gives an empty body.
		StringBuilder sb = new StringBuilder();

		for (Object key : outputParams.keySet()) {
			if (sb.length() != 0) {
				sb.append('&');
			}
			Object value = outputParams.get(key);
			if (value == null) {
				value = "";
			}
			sb.append(URLEncoder.encode(key.toString(), "UTF-8"))
					.append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
		}

		// A user or password that is null or equals the marker string becomes null before being
		// handed to the constructor below, along with the url and body.
		String actualUser = null;
		if (!isNullString(user)) {
			actualUser = user;
		}
		String actualPass = null;
		if (!isNullString(pass)) {
			actualPass = pass;
		}

		final org.acra.c.c httppost = new org.acra.c.c(actualUser, actualPass);
		httppost.a(url.toString(), sb.toString());
	}

	/**
	 * Matches null or the "ACRA-NULL-STRING" marker.
	 */
	private static boolean isNullString(String user) {
		return user == null || user == "ACRA-NULL-STRING";
	}


	/**
	 * Checks if a market app is available on the device.
	 *
	 * <p>If the "MARKET_ACTION_VIEW_DATA" property is set, checks that some activity
	 * handles the view action for that data. Otherwise checks that the package
	 * named by the "MARKET_PACKAGE_NAME" property is installed.
	 *
	 * @return <code>true</code> if the market is available
	 * @throws RuntimeException if neither property is set
	 */
	public static boolean isMarketAvailable(Context context) {

		// The view data property takes precedence over the package name; an empty string counts as
		// unset for both.
		boolean result = false;
		WidgetProperties widgetProperties = WidgetProperties.getInstance(context);
		String marketActionData = widgetProperties.getProperty("MARKET_ACTION_VIEW_DATA", null);
		String marketPackage = widgetProperties.getProperty("MARKET_PACKAGE_NAME", null);

		if (!TextUtils.isEmpty(marketActionData)) {
			Intent marketIntent = new Intent();
			marketIntent.setAction(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(marketActionData));
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> resolvedInfoList = packageManager
					.queryIntentActivities(marketIntent, 0);
			// True when at least one activity resolves the view intent for the configured data.
			result = resolvedInfoList != null && !resolvedInfoList.isEmpty();
		} else if (!TextUtils.isEmpty(marketPackage)) {
			result = isPackageInstalled(context, marketPackage);
		} else {
			throw new RuntimeException("Cannot check market availability. Specify action data or package name in properties");
		}
		return result;
	}

	/**
	 * Check to see if package is installed
	 *
	 * @param context       application context to use during check
	 * @param packageUrn    package name to check
	 * @return    <code>true</code> if package is installed,
	 *    <code>false</code> otherwise
	 */
	public static boolean isPackageInstalled(Context context, final String packageUrn) {
		// NameNotFoundException is the only signal for "not installed"; the returned PackageInfo
		// is discarded.
		boolean result = false;

		PackageManager manager = context.getPackageManager();
		try {
			manager.getPackageInfo(packageUrn, PackageManager.GET_ACTIVITIES);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}

		return result;
	}

	/**
	 * A set CLIENT_PACKAGE_NAME property overrides the name derived from this app's own package.
	 */
	public static String getClientPackage(Context context) {
		final WidgetProperties widgetProperties = WidgetProperties.getInstance(context);
		// String.replace removes every ".widget", for example "com.belvaren.massistant.widget" gives
		// "com.belvaren.massistant".
		return widgetProperties.getProperty("CLIENT_PACKAGE_NAME",
				context.getPackageName().replace(".widget", ""));
	}

	/**
	 * Looks up the client package and compares its versionCode with the required_app_version_code
	 * integer resource. An installed 42 against a required 40 gives true, 40 against 40 also gives
	 * true, and an absent package gives false.
	 */
	public static boolean isAppVersionSufficient(Context context) {
		boolean result = false;

		PackageManager manager = context.getPackageManager();
		try {

			PackageInfo packageInfo = manager.getPackageInfo(getClientPackage(context), PackageManager.GET_ACTIVITIES);
			int requiredAppVersionCode = context.getResources().getInteger(R.integer.required_app_version_code);
			if (packageInfo.versionCode >= requiredAppVersionCode) {
				result = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}

		return result;
	}

	/**
	 * The TreeMap orders sections alphabetically by name, and a configured name "default" would
	 * replace the default preferences entry. Each section is its name, then key=value lines or
	 * "empty", then a blank line.
	 */
	public static String dumpPreferences(Context ctx) {
		StringBuilder sb = new StringBuilder();
		SortedMap<String, SharedPreferences> allPrefs = new TreeMap<String, SharedPreferences>();

		allPrefs.put("default", PreferenceManager.getDefaultSharedPreferences(ctx));
		// Each name in the returned array is opened as a private SharedPreferences file and added
		// as its own section.
		String[] names = ACRA.getConfig().B();
		if (names != null) {
			for (String n : names) {
				allPrefs.put(n, ctx.getSharedPreferences(n, Context.MODE_PRIVATE));
			}
		}

		for (String name : allPrefs.keySet()) {
			sb.append(name).append("\n");
			SharedPreferences prefs = allPrefs.get(name);
			if (prefs != null) {
				Map<String, ?> prefMap = prefs.getAll();
				if (prefMap != null && prefMap.size() > 0) {
					for (String key : prefMap.keySet()) {
						sb.append(key).append("=").append(prefMap.get(key).toString()).append("\n");
					}
				} else {
					sb.append("empty\n");
				}
			} else {
				sb.append("null\n");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Reflects over the public fields of Settings.System and treats each non-deprecated String
	 * constant as a setting key. Only keys with a non-null value produce a FIELD_NAME=value line,
	 * and keys that cannot be read are skipped.
	 */
	public static String dumpSystemSettings(Context ctx) {
		StringBuilder sb = new StringBuilder();
		Class<?> systemSettingsClass = Settings.System.class;
		Field[] fields = systemSettingsClass.getFields();
		for (Field field : fields) {
			if (!field.isAnnotationPresent(Deprecated.class) && field.getType() == String.class) {
				try {
					// A null receiver reads the value of the static field, which is the setting
					// key.
					String key = (String) field.get(null);
					String value = Settings.System.getString(ctx.getContentResolver(), key);
					if (value != null) {
						sb.append(field.getName()).append("=").append(value).append("\n");
					}
				} catch (IllegalArgumentException e) {
					// skip settings that can't be read
				} catch (IllegalAccessException e) {
					// skip settings that can't be read
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Works like dumpSystemSettings but over Settings.Secure, and also leaves out every field
	 * whose name starts with WIFI_AP.
	 */
	public static String dumpSecureSettings(Context ctx) {
		StringBuilder sb = new StringBuilder();
		Class<?> systemSettingsClass = Settings.Secure.class;
		Field[] fields = systemSettingsClass.getFields();
		for (Field field : fields) {
			if (!field.isAnnotationPresent(Deprecated.class) && field.getType() == String.class) {
				if (field == null || field.getName().startsWith("WIFI_AP")) {
					continue;
				}
				try {
					String key = (String) field.get(null);
					String value = Settings.Secure.getString(ctx.getContentResolver(), key);
					if (value != null) {
						sb.append(field.getName()).append("=").append(value).append("\n");
					}
				} catch (IllegalArgumentException e) {
					// skip settings that can't be read
				} catch (IllegalAccessException e) {
					// skip settings that can't be read
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Writes name=value for each public field. Reading with a null receiver gives static values;
	 * instance fields and null values raise NullPointerException and print N/A, as access failures
	 * do.
	 */
	public static String dumpStaticFields(Class<?> clazz) {
		StringBuilder sb = new StringBuilder();
		Field[] fields = clazz.getFields();
		for (Field field : fields) {
			sb.append(field.getName()).append("=");
			try {
				sb.append(field.get(null).toString());
			} catch (IllegalArgumentException e) {
				sb.append("N/A");
			} catch (IllegalAccessException e) {
				sb.append("N/A");
			} catch (NullPointerException e) {
				sb.append("N/A");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Picks public methods with no parameters whose names start with get or is, except getClass,
	 * and invokes them with a null receiver as for static methods. Methods failing with one of the
	 * three caught exceptions are left out of the output.
	 */
	public static String dumpGetters(Class<?> clazz) {
		StringBuilder sb = new StringBuilder();
		Method[] methods = clazz.getMethods();
		for (Method method : methods) {
			if (method.getParameterTypes().length == 0 && (method.getName().startsWith("get") || method.getName().startsWith("is")) && !method.getName().equals("getClass")) {
				try {
					sb.append(method.getName()).append('=').append(method.invoke(null)).append("\n");
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}
		}
		return sb.toString();
	}

}
